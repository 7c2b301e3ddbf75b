/*
 * Builds one background bitmap per start call and blits it on every draw. start works out the day
 * phase from the clock and the sunrise/sunset times. It then allocates a screen-sized bitmap (half
 * size if memory runs short), and paints either the user image or the time-based gradient. Last,
 * it paints the sun or moon on top. preferenceChanged passes every change to the image and
 * sun/moon helpers, and also parses the time and location settings here. start, draw and cleanup
 * are synchronized, so draw never sees a half-recycled bitmap.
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

import java.util.Calendar;

public class BackgroundPainter implements Paintable {
	/**
	 * Phase codes shared with the helper classes; they index the gradient colours and select the
	 * sun/moon images.
	 */
	public static final int STATE_DAY = 0;
	public static final int STATE_SUNSET = 1;
	public static final int STATE_NIGHT = 2;
	public static final int STATE_SUNRISE = 3;
	private Bitmap background;
	private Canvas canvas;
	private Paint ditherPaint;

	private int state = STATE_DAY;
	/**
	 * -1 ensures the first start differs from any real state and width.
	 */
	private int oldstate = -1;
	private int oldwidth = -1;

	/**
	 * When set, replaces the current time, so a chosen moment can be rendered.
	 */
	private Calendar manuelCalendar;
	private double latitude = 52.5;
	private double longitude = 13.5;
	private double manualSunrise = 6;
	private double manualSunset = 21;
	private boolean useSunsetCalculation = false;
	private final Context applicationContext;
	private BGImage bgImage;
	private BGGradient bgGradient;
	private BGSunMoon bgSunMoon;

	public BackgroundPainter(Context context) {
		applicationContext = context;
		bgImage = new BGImage(context);
		bgGradient = new BGGradient();
		bgSunMoon = new BGSunMoon(context);
		ditherPaint = new Paint();
		ditherPaint.setAntiAlias(true);
		ditherPaint.setDither(true);
		ditherPaint.setFilterBitmap(true);
	}

	@Override
	public void changeOffset(final int xPixelOffset, final float xOffset, final float xOffsetStep) {
	}

	@Override
	public synchronized void cleanup() {
		if (background != null) {
			background.recycle();
			background = null;
		}
		canvas = null;
	}

	@Override
	public synchronized void draw(Canvas target) {

		// Scales the cached bitmap to the target clip, which also upsizes the half-resolution
		// fallback; with no bitmap the target is filled black.
		if (background != null && !background.isRecycled()) {
			if (target != null) {
				background.prepareToDraw();
				target.drawBitmap(background, new Rect(0, 0, background.getWidth(), background.getHeight()), target.getClipBounds(), ditherPaint);
			}
		} else {
			if (target != null) {
				target.drawColor(Color.BLACK);
			}
		}
	}

	@Override
	public void preferenceChanged(SharedPreferences sharedPreferences, String key) {
		bgImage.preferenceChanged(sharedPreferences,key);
		bgSunMoon.preferenceChanged(sharedPreferences,key);
		if (key == null || "useSunSetCalculations".equals(key)) {
			try {
				useSunsetCalculation = sharedPreferences.getBoolean("useSunSetCalculations", false);
			} catch (Throwable t) {
			}
		}
		if (key == null || "manualTimes".equals(key)) {
			try {
				// For example, "7:30 20:45" gives sunrise 7.5 and sunset 20.75. A part that is not
				// a number keeps its default. Text that does not split into two parts resets both
				// times to 6 and 21.
				String t = sharedPreferences.getString("manualTimes", "6:00 21:00");
				int iriseh = 6;
				int irisem = 0;
				int iseth = 21;
				int isetm = 0;
				String[] p = t.split(" ");
				if (p.length == 2) {
					// A part without ':' makes index 1 throw ArrayIndexOutOfBoundsException, which
					// the outer catch swallows, so the previous times are kept.
					String[] risehm = p[0].trim().split(":");
					String[] sethm = p[1].trim().split(":");
					try {
						iriseh = Integer.parseInt(risehm[0]);
					} catch (NumberFormatException nfe) {
					}
					try {
						irisem = Integer.parseInt(risehm[1]);
					} catch (NumberFormatException nfe) {
					}
					try {
						iseth = Integer.parseInt(sethm[0]);
					} catch (NumberFormatException nfe) {
					}
					try {
						isetm = Integer.parseInt(sethm[1]);
					} catch (NumberFormatException nfe) {
					}
				}
				manualSunrise = iriseh + (irisem / 60.0);
				manualSunset = iseth + (isetm / 60.0);
			} catch (Throwable t) {
			}
		}
		if (key == null || "latAndLon".equals(key)) {
			try {
				// Same scheme as manualTimes: two space-separated numbers, with 52.5 and 13.5 as
				// defaults.
				String t = sharedPreferences.getString("latAndLon", "52.5 13.5");
				double lat = 52.5;
				double lon = 13.5;
				String[] p = t.split(" ");
				if (p.length == 2) {
					try {
						lat = Double.parseDouble(p[0].trim());
					} catch (NumberFormatException nfe) {
					}
					try {
						lon = Double.parseDouble(p[1].trim());
					} catch (NumberFormatException nfe) {
					}
				}
				latitude = lat;
				longitude = lon;
			} catch (Throwable t) {
			}
		}
	}

	@Override
	public void screenTouched(MotionEvent event) {
	}

	@Override
	public synchronized void start() {
		// The previous bitmap is recycled before a new one is built.
		canvas = null;
		if (background != null) {
			background.recycle();
		}
		background = null;
		Calendar cal = null;
		if (manuelCalendar != null) {
			cal = manuelCalendar;
		} else {
			cal = Calendar.getInstance();
		}
		double sunRise = manualSunrise;
		double sunSet = manualSunset;
		// Manual times of 24 or more wrap into the day.
		if (sunRise >= 24) {
			sunRise = sunRise % 24;
		}
		if (sunSet >= 24) {
			sunSet = sunSet % 24;
		}
		// When sunrise falls after sunset, sunrise is pushed half an hour later.
		if (sunRise > sunSet) {
			sunRise = sunRise + 0.5;
		}
		// Calculated times replace the manual ones completely.
		if (useSunsetCalculation) {
			SunSetCalculator ssc = new SunSetCalculator(cal, latitude, longitude);
			sunRise = ssc.getSunRise();
			sunSet = ssc.getSunSet();
		}
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		double time = hour + (min / 60.0);
		// For example, sunRise 6 and sunSet 21 give: 6:15 is sunrise, 12:00 is day, 21:20 is
		// sunset, and 22:00 or 3:00 is night.
		if (time >= 0 && time < sunRise) {
			state = STATE_NIGHT;
		} else if (time >= sunRise && time < sunRise + 0.5) {
			state = STATE_SUNRISE;
		} else if (time >= sunRise + 0.5 && time < sunSet) {
			state = STATE_DAY;
		} else if (time >= sunSet && time < sunSet + 0.5) {
			state = STATE_SUNSET;
		} else {
			state = STATE_NIGHT;
		}

		Display display = ((WindowManager) applicationContext
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int dWidth = display.getWidth();
		int dHeight = display.getHeight();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		try {
			background = Bitmap.createBitmap(dWidth, dHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError oome) {
			// The fallback halves both dimensions and records inSampleSize 2, so BGSunMoon scales
			// its sizes to the smaller canvas.
			try {
				background = Bitmap.createBitmap(dWidth / 2, dHeight / 2, Bitmap.Config.ARGB_8888);
				options.inSampleSize = 2;
			} catch (OutOfMemoryError oome2) {
				oome.printStackTrace();
				// If even the half-size bitmap fails, background stays null and draw fills black.
				return;
			}
		}
		canvas = new Canvas();
		canvas.setBitmap(background);

		// The gradient is painted only when no user image could be drawn.
		boolean bgimageused = bgImage.refresh(canvas);
		if (!bgimageused) {
			bgGradient.refresh(canvas,state,time,sunRise,sunSet);
		}

		bgSunMoon.refresh(canvas,state,oldstate,options,dWidth,oldwidth,dHeight);

		// These are recorded after painting so the next start can compare against them.
		oldstate = state;
		oldwidth = dWidth;
	}

	@Override
	public void stop() {
		cleanup();
	}

	public void setManuelCalendar(Calendar manuelCalendar) {
		this.manuelCalendar = manuelCalendar;
	}

	public void setManualSunrise(double manualSunrise) {
		this.manualSunrise = manualSunrise;
	}

	public void setManualSunset(double manualSunset) {
		this.manualSunset = manualSunset;
	}

	public void setUseSunsetCalculation(boolean useSunsetCalculation) {
		this.useSunsetCalculation = useSunsetCalculation;
	}

	public BGSunMoon getBgSunMoon() {
		return bgSunMoon;
	}

}
