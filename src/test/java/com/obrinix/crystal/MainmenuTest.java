/*
 * Mainmenu opens with its five main-menu image buttons inside the parent layout, and with the main
 * menu as the current one.
 */
package com.obrinix.crystal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainmenuTest {
	@Test
	public void launchShowsTheMainMenusFiveButtons() {
		Mainmenu main = Robolectric.buildActivity(Mainmenu.class).setup().get();
		View parent = main.findViewById(R.id.layout_parent);
		for (int id : new int[] {R.id.btn_mainmenu_quick, R.id.btn_mainmenu_infinite, R.id.btn_mainmenu_players,
				R.id.btn_mainmenu_settings, R.id.btn_mainmenu_quit}) {
			assertTrue(parent.findViewById(id) instanceof ImageButton);
		}
		assertEquals(main.mMainMenuView, main.mCurMenu);
	}
}
