package com.obrinix.crystal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.StubServer;

/**
 * The start: runs the app in Robolectric, the host that stands in for the device. It starts the
 * servers' stand-in, launches Mainmenu as the launcher does, draws the screen to
 * target/screen-main.png and prints what the screen shows. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		StubServer server = StubServer.startAsProxy();
		try {
			Mainmenu main = Robolectric.buildActivity(Mainmenu.class).setup().get();
			Mainmenu.popTask.get();
			Screens.waitFor(() -> Mainmenu.popTask.getResult() == 1);
			File png = Screens.png(main.getWindow().getDecorView(), "screen-main");
			System.out.println("Screen: " + png.getAbsolutePath());
			System.out.println("Shows: " + Screens.words(main.findViewById(R.id.layout_parent)));
		} finally {
			server.stop();
		}
	}
}
