/*
 * Paints a three-stop, top-to-bottom sky gradient. The base colours depend on the day phase, and
 * the brightness follows the time within that phase. refresh picks the colour triple for the state
 * and passes each colour through getColorForTime with the phase's start, end and a ramp mode. It
 * then draws the resulting GradientDrawable over the canvas clip bounds. Each drawn colour keeps
 * its base hue and saturation, and its HSV value stays between half and all of the base value.
 */
package de.fenvolin.android.lw.cits;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import java.util.HashMap;

public class BGGradient {
	/**
	 * Keyed by the BackgroundPainter state constants; each array holds the top, middle and bottom
	 * colours in drawing order.
	 */
	private HashMap<Integer, int[]> colors = new HashMap<Integer, int[]>();

	public BGGradient() {
		colors.put(BackgroundPainter.STATE_SUNRISE, new int[]{Color.parseColor("#215a9b"), Color.parseColor("#447f9a"),Color.parseColor("#be7c26")});
		colors.put(BackgroundPainter.STATE_DAY, new int[]{Color.parseColor("#6ccdff"), Color.parseColor("#b0e4ff"),Color.parseColor("#cceeff")});
		colors.put(BackgroundPainter.STATE_SUNSET, new int[]{Color.parseColor("#00152d"), Color.parseColor("#292c47"),Color.parseColor("#79270a")});
		colors.put(BackgroundPainter.STATE_NIGHT, new int[]{Color.parseColor("#000000"), Color.parseColor("#072346"),Color.parseColor("#0a083c")});
	}

	public void refresh(Canvas canvas, int state, double time, double sunRise, double sunSet) {
		GradientDrawable gradient = null;
		// An unknown state borrows the day colours, but the switch has no case for it, so gradient
		// stays null and nothing is drawn.
		int[] cols = colors.get(state);
		if(cols == null) {
			cols = colors.get(BackgroundPainter.STATE_DAY);
		}
		try {
			switch(state) {
				case BackgroundPainter.STATE_SUNRISE:
					// Sunrise lasts the half hour after sunRise and uses mode 3, a linear brighten
					// from half to full value.
					gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							new int[]{getColorForTime(cols[0],time,sunRise,sunRise + 0.5,3),
									  getColorForTime(cols[1],time,sunRise,sunRise + 0.5,3),
									  getColorForTime(cols[2],time,sunRise,sunRise + 0.5,3)});
					break;
				case BackgroundPainter.STATE_DAY:
					// Day runs from the end of sunrise to sunSet and uses mode 0, brightest at its
					// midpoint.
					gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							new int[]{getColorForTime(cols[0],time,sunRise + 0.5,sunSet,0),
									  getColorForTime(cols[1],time,sunRise + 0.5,sunSet,0),
									  getColorForTime(cols[2],time,sunRise + 0.5,sunSet,0)});
					break;
				case BackgroundPainter.STATE_SUNSET:
					// Sunset lasts the half hour after sunSet and uses mode 2, a linear darken
					// from full to half value.
					gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							new int[]{getColorForTime(cols[0],time,sunSet,sunSet + 0.5,2),
									  getColorForTime(cols[1],time,sunSet,sunSet + 0.5,2),
									  getColorForTime(cols[2],time,sunSet,sunSet + 0.5,2)});
					break;
				case BackgroundPainter.STATE_NIGHT:
					// Night runs from the end of sunset across midnight to sunRise and uses mode
					// 1, darkest at its midpoint.
					gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							new int[]{getColorForTime(cols[0],time,sunSet + 0.5,sunRise,1),
									  getColorForTime(cols[1],time,sunSet + 0.5,sunRise,1),
									  getColorForTime(cols[2],time,sunSet + 0.5,sunRise,1)});
					break;
			}
		} catch(OutOfMemoryError oome) {
			// Running out of memory leaves gradient null, so the canvas is left unpainted by this
			// class.
			oome.printStackTrace();
		}
		if(gradient != null) {
			gradient.setBounds(canvas.getClipBounds());
			gradient.draw(canvas);
		}
	}

	/**
	 * Returns color with its HSV value scaled between value/2 and value, according to how far hour
	 * lies between start and end; hue and saturation are unchanged.
	 */
	private int getColorForTime(int color, double hour, double start, double end, final int mode) {
		// Hours before start are treated as the next day. For example, night from 21.5 to 6 gives
		// length 8.5 and high 4.25, and hour 2 gives elapsed 4.5.
		double elapsed = hour < start ? hour + 24 - start : hour - start;
		double length = end < start ? end + 24 - start : end - start;
		double high = length / 2.0;

		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		float minhsv2 = hsv[2] / 2;
		float resthsv2 = hsv[2] - minhsv2;
		// Covers the rising halves of the ramp: mode 0 before the midpoint and mode 1 after it.
		// For example, night at elapsed 4.5 gives min + rest·0.25/4.25, just above half.
		if((elapsed <= high && mode == 0) || (elapsed > high && mode == 1)) {
			hsv[2] = (float)(minhsv2 + resthsv2 * ((elapsed <= high ? elapsed : elapsed - high) / high));
		} else if((elapsed <= high && mode == 1) || (elapsed > high && mode == 0)){
			hsv[2] = (float)(minhsv2 + resthsv2 * (((elapsed <= high ? high : length) - elapsed) / high));
		} else if(mode == 2) {
			hsv[2] = (float)(minhsv2 + resthsv2 * ((length - elapsed) / length));
		} else if(mode == 3) {
			hsv[2] = (float)(minhsv2 + resthsv2 * (elapsed / length));
		}
		return (Color.HSVToColor(hsv));
	}


}
