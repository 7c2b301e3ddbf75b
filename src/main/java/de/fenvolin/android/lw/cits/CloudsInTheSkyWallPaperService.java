/*
 * Wallpaper service whose engine owns one CloudsInTheSkyPainter and passes system callbacks to it.
 * Offsets, touches and preference changes go straight through. Surface creation, visibility and
 * destruction start or stop the painter's thread, so it runs only while the wallpaper is shown.
 */
package de.fenvolin.android.lw.cits;

import android.content.Context;
import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class CloudsInTheSkyWallPaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new CloudsInTheSkyEngine();
	}

	class CloudsInTheSkyEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		private CloudsInTheSkyPainter painter;
		private SharedPreferences sharedPreferences;

		CloudsInTheSkyEngine() {
			painter = new CloudsInTheSkyPainter(getSurfaceHolder(), getApplicationContext(), this);

			sharedPreferences = getSharedPreferences("cloudsInTheSky", Context.MODE_PRIVATE);
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
			// A null key makes the painter load every setting before its first start.
			onSharedPreferenceChanged(sharedPreferences, null);

			// Needed for onTouchEvent to receive events.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, final float xOffsetStep,
				final float yOffsetStep, final int xPixelOffset, final int yPixelOffset) {

			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);

			painter.changeOffset(xPixelOffset, xOffset, xOffsetStep);
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			painter.screenTouched(event);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// The isAlive check avoids a second start when visibility already started the painter.
			if (!painter.isAlive()) {
				painter.start();
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			if (painter.isAlive()) {
				painter.stop();
			}

			// Unregistering keeps preference changes from reaching an engine that has been
			// destroyed.
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);

			if (visible) {
				if (!painter.isAlive()) {
					painter.start();
				}
			} else {
				if (painter.isAlive()) {
					painter.stop();
				}
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			painter.preferenceChanged(prefs, key);
		}

	}

}
