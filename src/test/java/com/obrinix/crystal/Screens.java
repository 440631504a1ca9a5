package com.obrinix.crystal;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: run the main looper until something holds, and draw what a window shows. */
final class Screens {
	private Screens() {
	}

	/** Lets the main looper run, as the device would, until the condition holds or 10 s pass. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	/** Draws a window's views into target/<name>.png and returns the file. */
	static File png(View root, String name) throws IOException {
		// Nothing draws frames here, so the menus' fade-in never ends and the menus it replaced
		// stay as disappearing views: end both, as a device's frames would.
		settle(root);
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static void settle(View view) {
		view.clearAnimation();
		if (view instanceof ViewGroup) {
			((ViewGroup) view).clearDisappearingChildren();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				settle(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** The words of every shown text view under root, in layout order. */
	static List<String> words(View root) {
		List<String> words = new ArrayList<>();
		if (root.getVisibility() != View.VISIBLE) {
			return words;
		}
		if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
			words.add(((TextView) root).getText().toString());
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				words.addAll(words(((ViewGroup) root).getChildAt(i)));
			}
		}
		return words;
	}
}
