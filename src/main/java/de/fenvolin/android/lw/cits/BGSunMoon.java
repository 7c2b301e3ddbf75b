/*
 * Draws a sun or moon bitmap onto the background canvas, sized and placed from the screen width,
 * the day phase and user settings. preferenceChanged loads the visibility, size and x/y offset
 * ratios. refresh decodes the image for the state, computes a destination rectangle and draws into
 * it. The last rectangle drawn is kept for getSunRect. setPosition overwrites the same offset
 * ratios that preferenceChanged reads, until the preference is read again.
 */
package de.fenvolin.android.lw.cits;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BGSunMoon {
	private boolean showSunAndMoon = true;
	/**
	 * Scale factor applied to the drawn width; 1 means the full sample-adjusted screen width.
	 */
	private double sunAndMoonSize = 1;
	/**
	 * Horizontal offset as a fraction of half the screen width; yratio does the same for height.
	 */
	private double xratio;
	private double yratio;
	private Paint ditherPaint;
	private final Context applicationContext;
	private Rect sunRect;

	public BGSunMoon(Context context) {
		applicationContext = context;
		ditherPaint = new Paint();
		ditherPaint.setAntiAlias(true);
		ditherPaint.setDither(true);
		ditherPaint.setFilterBitmap(true);
	}

	public void preferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each setting is read only when key is null or matches it; a value that fails to parse
		// keeps the previous setting.
		if (key == null || "sunAndMoon".equals(key)) {
			try {
				showSunAndMoon = sharedPreferences.getBoolean("sunAndMoon", true);
			} catch (Throwable t) {
			}
		}
		if (key == null || "sunAndMoonSize".equals(key)) {
			try {
				sunAndMoonSize = Double.parseDouble(sharedPreferences.getString("sunAndMoonSize", "1"));
			} catch (Throwable t) {
			}
		}
		if (key == null || "sunAndMoonPositionX".equals(key)) {
			try {
				xratio = Double.parseDouble(sharedPreferences.getString("sunAndMoonPositionX", "0"));
			} catch (Throwable t) {
			}
		}
		if (key == null || "sunAndMoonPositionY".equals(key)) {
			try {
				yratio = Double.parseDouble(sharedPreferences.getString("sunAndMoonPositionY", "0"));
			} catch (Throwable t) {
			}
		}
	}

	public void refresh(Canvas canvas, int state, int oldstate, BitmapFactory.Options options, int dWidth, int oldwidth, int dHeight) {
		double bgratio = 1;
		Bitmap bgImage = null;
		boolean doRecycle = false;
		Resources res = applicationContext.getResources();
		try {
			switch (state) {
				case BackgroundPainter.STATE_SUNRISE:
					// doRecycle stays false here, so the image is decoded whenever showSunAndMoon
					// is set, whatever oldstate and oldwidth are.
					if(showSunAndMoon && (oldstate != state || !doRecycle || oldwidth != dWidth)) {
						// Sunrise and sunset share the sunset image.
						bgImage = BitmapFactory.decodeResource(res, R.raw.sunset, options);
					}
					break;
				case BackgroundPainter.STATE_DAY:
					if(showSunAndMoon && (oldstate != state || !doRecycle || oldwidth != dWidth)) {
						bgImage = BitmapFactory.decodeResource(res, R.raw.sun, options);
					}
					break;
				case BackgroundPainter.STATE_SUNSET:
					if (showSunAndMoon && (oldstate != state || !doRecycle || oldwidth != dWidth)) {
						bgImage = BitmapFactory.decodeResource(res, R.raw.sunset, options);
					}
					break;
				case BackgroundPainter.STATE_NIGHT:
					if (showSunAndMoon && (oldstate != state || !doRecycle || oldwidth != dWidth)) {
						bgImage = BitmapFactory.decodeResource(res, R.raw.moon, options);
						// The moon is drawn at three quarters of the sun's width.
						bgratio = 0.75;
					}
					break;
			}
		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
		}

		if (bgImage != null && !bgImage.isRecycled()) {
			double imratio = (double) bgImage.getWidth() / (double) bgImage.getHeight();
			// dWidth is divided by inSampleSize with integer division before scaling. aim and aih
			// are the unscaled width and height; aiw and aiw2 include sunAndMoonSize.
			int aim = (int) (dWidth / options.inSampleSize * bgratio);
			int aih = (int) (aim / imratio);
			int aiw = (int) (dWidth / options.inSampleSize * bgratio * sunAndMoonSize);
			int aiw2 = (int) (aiw / imratio);
			int newX = dWidth / 2 - aiw / 2;

			// Centres the scaled image vertically within the unscaled image box. For example, with
			// a square image, dWidth 1080 and size 0.5, aiw=540, newX=270 and newY=540-270=270.
			int newY = (int) (((aih - aim) * sunAndMoonSize * sunAndMoonSize + aim) / 2.0 - aiw2 / 2);
			switch (state) {
				case BackgroundPainter.STATE_SUNSET:
					// At sunset and sunrise the image sits with its bottom edge on the canvas
					// bottom.
					newY = (dHeight / options.inSampleSize) - aiw2;
					break;
				case BackgroundPainter.STATE_NIGHT:
					newY = newY + (50 / options.inSampleSize);
					break;
				case BackgroundPainter.STATE_SUNRISE:
					newY = (dHeight / options.inSampleSize) - aiw2;
					break;
			}

			// The offsets use the full display size, not the sample-adjusted one.
			newX = (int) (newX + xratio * (dWidth / 2));
			newY = (int) (newY + yratio * (dHeight / 2));
			bgImage.prepareToDraw();
			sunRect = new Rect(newX, newY, newX + aiw, newY + aiw2);
			canvas.drawBitmap(bgImage, new Rect(0, 0, bgImage.getWidth(), bgImage.getHeight()), sunRect, ditherPaint);
			// The decoded bitmap is recycled right after drawing, so nothing is cached between
			// calls.
			bgImage.recycle();
		}
	}

	/**
	 * Null until refresh has drawn at least once; afterwards it is the most recently drawn
	 * rectangle.
	 */
	public Rect getSunRect() {
		return sunRect;
	}

	public void setPosition(float x, float y) {
		xratio = x;
		yratio = y;
		System.out.println("pos: " + x + ", " + y);
	}

	public double getXratio() {
		return xratio;
	}

	public double getYratio() {
		return yratio;
	}
}
