/*
 * Draws a chosen silhouette image along the bottom of the wallpaper canvas. preferenceChanged
 * reads "silhouetteOffset" and the "silhouette" choice. setSkyLine maps the choice to a raw image,
 * decodes it, and sets a scale so its width becomes twice the display's shorter side. draw scales
 * and places the image, shifts it sideways with the scroll offset from changeOffset, lifts it by
 * the offset and fills the strip below. draw and setSkyLine are synchronized so the bitmap is not
 * replaced or recycled in the middle of a draw.
 */
package de.fenvolin.android.lw.cits;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

public class SilhouettePainter implements Paintable {

	private Context applicationContext;
	private Bitmap skyline;
	/**
	 * Source width divided by drawn width; it stays 1 until a bitmap is loaded and measured.
	 */
	private double skylineRatio;
	/**
	 * Gap in pixels between the bottom of the silhouette and the bottom of the canvas, filled with
	 * a solid strip; it is replaced by the stored setting, which defaults to 0.
	 */
	private int skylineOffset = 100;
	private Paint ditherPaint;
	/**
	 * Horizontal scroll position from 0 to 1 as given to changeOffset; 0.5 is the middle.
	 */
	private float xOffset = 0.5f;
	/**
	 * Silhouette choice; 10 also makes the bottom strip white.
	 */
	private int skyVal;

	public SilhouettePainter(Context applicationContext) {
		this.applicationContext = applicationContext;

		// create quality painting (dithering)
		ditherPaint = new Paint();
		ditherPaint.setAntiAlias(true);
		ditherPaint.setDither(true);
		ditherPaint.setFilterBitmap(true);
	}

	@Override
	public void changeOffset(int xPixelOffset, float xOffset, float xOffsetStep) {
		this.xOffset = xOffset;
	}

	@Override
	public void cleanup() {
		// recycle skyline bitmap
		if (skyline != null) {
			skyline.recycle();
			skyline = null;
		}
	}

	@Override
	public synchronized void draw(Canvas c) {
		// Local copy, so the whole draw works on one bitmap reference.
		Bitmap lskyline = skyline;
		if (lskyline != null && !lskyline.isRecycled() && c != null) {

			// calculate scaled size
			int newWidth = (int) (lskyline.getWidth() / skylineRatio);
			int newHeight = (int) (lskyline.getHeight() / skylineRatio);
			// calculate x position (center)
			int xpos = (c.getWidth() / 2) - newWidth / 2;
			// calculate maximum slide offset of background based on 0.5
			// assumed xOffset
			int xSLOffSet = (int) (xpos / 0.5f);
			// get current slide offset
			xSLOffSet = (int) (xSLOffSet * xOffset);
			// calculate x start pos by centering images and adding center
			// scroll offset
			int newX = (c.getWidth() / 2) - newWidth / 2
					- (xpos - xSLOffSet);
			// The bottom of the image sits skylineOffset px above the bottom of the canvas.
			int newY = (c.getHeight() - newHeight) - skylineOffset;
			// apply graphic recommendation for bitmap usage
			lskyline.prepareToDraw();
			// draw bitmap to canvas
			c.drawBitmap(lskyline, // bitmap
					new Rect(0, 0, lskyline.getWidth(), lskyline.getHeight()), // src
					new Rect(newX, newY, newX + newWidth, newY + newHeight), // position
					ditherPaint); // quality painter algorithm

			// Fills the gap under the silhouette so the image does not appear to float.
			if (skylineOffset > 0) {
				Paint p = new Paint();
				if (skyVal == 10) { // white color
					p.setColor(Color.WHITE);

				} else { // black
					p.setColor(Color.BLACK);
				}
				c.drawRect(new Rect(0,
						c.getHeight() - skylineOffset, c.getWidth(), c
								.getHeight()), p);
			}
		}
	}

	/**
	 * Recycles the previous bitmap before loading. Values outside 0..10 keep the default image,
	 * and 0 leaves no bitmap, so draw paints nothing.
	 */
	public synchronized void setSkyLine(int skyVal) {
		this.skyVal = skyVal;
		// load bitmap and cache it so that it does not need to be
		// reloaded each time
		if (skyline != null)
			skyline.recycle();
		skyline = null;
		// Reset so that a failed load does not keep the previous image's scale.
		skylineRatio = 1d;

		int silRes = R.raw.berlin_city;
		switch (skyVal) {
		case 0:
			silRes = 0;
			break;
		case 1:
			silRes = R.raw.berlin_city;
			break;
		case 2:
			silRes = R.raw.mountains;
			break;
		case 3:
			silRes = R.raw.trees;
			break;
		case 4:
			silRes = R.raw.cactuses;
			break;
		case 5:
			silRes = R.raw.garden_fence;
			break;
		case 6:
			silRes = R.raw.dolphins;
			break;
		case 7:
			silRes = R.raw.windmill;
			break;
		case 8:
			silRes = R.raw.city_skyline;
			break;
		case 9:
			silRes = R.raw.russian_city;
			break;
		case 10: // creates white silhouettes
			silRes = R.raw.city_skyline_white;
			break;
		}

		if (silRes != 0) {
			try {
				BitmapFactory.Options bfo = new BitmapFactory.Options();
				skyline = BitmapFactory.decodeResource(applicationContext.getResources(),
				        silRes, bfo);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		// scale skyline image by displays size if possible
		try {
			if (skyline != null) {
				Display display = ((WindowManager) applicationContext
						.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				int dWidth = display.getWidth();
				int dHeight = display.getHeight();
				int sw = Math.min(dWidth, dHeight);
				int desiredMinimumWidth = sw * 2; // double screen width
				int bwidth = skyline.getWidth();
				// Example: a 480 x 800 display gives a desired width of 960, so a 1920 px wide
				// image gets ratio 2 and draw halves both sides.
				skylineRatio = (double) bwidth / desiredMinimumWidth;
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public void preferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// read silhouette offset
		if (key == null
				|| "silhouetteOffset".equals(key)) {
			// Stored as an int; a failed read keeps the previous offset.
			try {
				skylineOffset = sharedPreferences.getInt(
						"silhouetteOffset", 0);
			} catch (Throwable t) {
			}
		}

		// create new silhouette bitmap (old one is recycled in setSkyLine)
		if (key == null || "silhouette".equals(key)) {
			try {
				// The choice is stored as a string with default "8"; a value that does not parse
				// leaves the current bitmap in place.
				setSkyLine(Integer.parseInt(sharedPreferences.getString(
						"silhouette", "8")));
			} catch (Throwable t) {
			}
		}
	}

	@Override
	public void screenTouched(MotionEvent event) {
		// not needed
	}

	@Override
	public void start() {
		// Reloads the bitmap for the current choice, recycling the one loaded before.
		setSkyLine(skyVal);
	}

	@Override
	public void stop() {
		// not needed
	}

}
