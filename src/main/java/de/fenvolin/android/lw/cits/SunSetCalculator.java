/*
 * Estimates sunrise and sunset as decimal hours on the local clock for the calendar's day of year
 * and the given latitude and longitude. Both share the same steps: half the day length from
 * latitude and declination, a day-dependent correction from timeCalc, a shift for the distance to
 * the nearest 15-degree meridian, and whole DST hours.
 */
package de.fenvolin.android.lw.cits;

import static java.lang.Math.PI;
import static java.lang.Math.acos;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

import java.util.Calendar;
import java.util.Date;

public class SunSetCalculator {

	private Calendar currentDate;
	private final double lon, lat;

	public SunSetCalculator(Calendar calendar, double lat, double lon) {
		this.lon = lon;
		this.lat = lat;
		currentDate = calendar;
	}

	public double getSunRise() {
		int d = getCurrentDay();
		double latRad = toRadians(lat);
		double dec = getDeclination(d);
		double time_diff = getTimeDiff(latRad, dec);
		double timeCalc = timeCalc(d);
		// The result is a decimal hour, so 6.5 means 6:30.
		double sunrise = (12 - time_diff) - timeCalc;
		sunrise = getLocationSunTime(sunrise, lon);
		return getDayLightSavingOffset() + sunrise;
	}

	public double getSunSet() {
		int d = getCurrentDay();
		double latRad = toRadians(lat);
		double dec = getDeclination(d);
		double time_diff = getTimeDiff(latRad, dec);
		double time_calc = timeCalc(d);
		double sunset = 12 + time_diff - time_calc;
		sunset = getLocationSunTime(sunset, lon);
		return getDayLightSavingOffset() + sunset;
	}

	private int getDayLightSavingOffset() {
		if (!currentDate.getTimeZone().inDaylightTime(
				new Date(currentDate.getTimeInMillis())))
			return 0;
		// Converts milliseconds to whole hours, e.g. 3600000 gives 1.
		return currentDate.getTimeZone().getDSTSavings() / 3600000;
	}

	private double getLocationSunTime(double sun_time, double mp) {
		// Example: longitude 13.4 rounds to the 15-degree meridian, and the 1.6-degree difference
		// at 4 minutes per degree adds about 0.107 h.
		int calcHelp = (int) Math.round(mp / 15);
		int mpx = calcHelp * 15;
		double lon_diff = mpx - mp;
		return sun_time + ((lon_diff * 4) / 60);
	}

	private double timeCalc(int d) {
		return -0.171 * sin(0.0337 * d + 0.465) - 0.1299 * sin(0.01787 * d
				- 0.168);
	}

	private double getTimeDiff(double latRad, double dec) {
		// acos returns NaN when its argument falls outside -1..1, which happens when the sun does
		// not cross the horizon that day; both results are then NaN.
		return 12 * acos((sin(-0.0145) - sin(latRad) * sin(dec))
				/ (cos(latRad) * cos(dec))) / PI;
	}

	private double getDeclination(int d) {
		return 0.4095 * sin(0.016906 * (d - 80.086));
	}

	private double toRadians(double degrees) {
		return degrees * PI / 180;
	}

	private int getCurrentDay() {
		return currentDate.get(Calendar.DAY_OF_YEAR);
	}
}
