package com.obrinix.crystal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Does the device's part for a SurfaceView: its holder hands out a canvas on a bitmap of the
 * view's size, and {@link #create} calls surfaceCreated as the device does once the view is laid
 * out.
 */
@Implements(SurfaceView.class)
public class ShadowDrawingSurfaceView extends ShadowSurfaceView {
	@RealObject
	private SurfaceView realView;
	private final BitmapHolder holder = new BitmapHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}

	/** The last frame drawn on the surface. */
	public Bitmap frame() {
		synchronized (holder) {
			return holder.bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	public void create() {
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	private class BitmapHolder extends FakeSurfaceHolder {
		private Bitmap bitmap;

		@Override
		public Canvas lockCanvas() {
			synchronized (this) {
				if (bitmap == null) {
					bitmap = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
				}
				return new Canvas(bitmap);
			}
		}
	}
}
