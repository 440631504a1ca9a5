package com.obrinix.crystal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainmenuTest {
	@Test
	public void launchShowsTheMainMenu() {
		Mainmenu main = Robolectric.buildActivity(Mainmenu.class).setup().get();
		LinearLayout parent = (LinearLayout) main.findViewById(R.id.layout_parent);
		assertEquals(1, parent.getChildCount());
		assertNotNull(parent.findViewById(R.id.btn_mainmenu_quick));
	}
}
