/*
 * Starts the stub pop server as a proxy, launches Mainmenu, waits for its promoted-app task, then
 * opens the quit dialog and clicks the icon. The icon's pixel and the market page it opens show
 * whether the served app or the default is used. Stopping the server before launch makes the task
 * end with result 0.
 */
package com.obrinix.crystal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The promoted app in the quit dialog, as the launch's task fetches it from the pop server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromotedAppTest {
	private StubServer server;

	@After
	public void tearDown() {
		server.stop();
		// The HTTP proxy properties apply to the whole JVM, so they are cleared to keep later
		// tests from going through a stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Launches, lets the promoted-app task finish, and clicks the quit dialog's icon. */
	private ImageView quitDialogIcon(Mainmenu main) throws Exception {
		// get blocks until the task ends. Idling then runs what the task posted to the main
		// thread, so the quit dialog is built from its result.
		Mainmenu.popTask.get();
		shadowOf(Looper.getMainLooper()).idle();
		MenuTest.pressBack(main);
		ImageView icon = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.quit_popicon);
		icon.performClick();
		return icon;
	}

	private static int color(ImageView icon) {
		// Pixel (10, 10) tells the served icon and the default apart by their colour.
		return ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(10, 10);
	}

	@Test
	public void theServedAppReplacesTheDefault() throws Exception {
		server = StubServer.startAsProxy();
		Mainmenu main = Robolectric.buildActivity(Mainmenu.class).setup().get();
		ImageView icon = quitDialogIcon(main);
		assertEquals(1, Mainmenu.popTask.getResult());
		assertEquals(0xff00897b, color(icon));
		assertEquals("market://details?id=com.obrinix.samplepuzzle", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void withTheServerDownTheDefaultStays() throws Exception {
		server = StubServer.startAsProxy();
		server.stop();
		Mainmenu main = Robolectric.buildActivity(Mainmenu.class).setup().get();
		ImageView icon = quitDialogIcon(main);
		assertEquals(0, Mainmenu.popTask.getResult());
		assertEquals(0xff8e24aa, color(icon));
		assertEquals("market://details?id=com.obrinix.moregames", shadowOf(main).getNextStartedActivity().getDataString());
	}
}
