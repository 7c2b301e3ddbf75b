/*
 * Tests the live wallpaper through WallpaperHost: attach binds the service and gets its engine and
 * painter, and the painter's fields are read and set by reflection. Most checks draw frames
 * directly with painter.draw on a bitmap, or on a RecordingCanvas that notes where each bitmap
 * goes, so the result does not depend on the painter's own thread. Settings are written to the
 * same preferences the settings screen uses, and committing them between frames changes what the
 * next frame draws. The time of day is set through the default time zone, which is put back after
 * each test.
 */
package de.fenvolin.android.lw.cits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class WallpaperTest {

	/**
	 * Captured when the test instance is built, before any test can change it.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private WallpaperHost host;
	private CloudsInTheSkyPainter painter;

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void paintsWhileShownAndReloadsTheBackground() throws Exception {
		attach(false);
		host.setVisibility(true);
		List<CloudData> clouds = clouds();
		int x = clouds.get(0).getX();
		Thread.sleep(300);
		// Within 300 ms of being shown, the painter's own thread has drawn frames that move the
		// first cloud.
		assertNotEquals("frames move the clouds", x, clouds.get(0).getX());

		// Setting the last update just over five minutes back makes the running painter reload the
		// background and set the field close to now.
		setField(painter, "lastBgUpdate", System.currentTimeMillis() - 5 * 60 * 1000 - 1);
		Thread.sleep(300);
		assertTrue("background reloaded after five minutes",
				(long) getField(painter, "lastBgUpdate") > System.currentTimeMillis() - 60 * 1000);

		host.setVisibility(false);
		assertFalse(painter.isAlive());
		host.setVisibility(true);
		assertTrue(painter.isAlive());
		host.destroy();
		assertFalse(painter.isAlive());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void skyFollowsTheTimeOfDay() throws Exception {
		attach(true);
		// Silhouette 0 leaves the sky's gradient at the bottom row, where phase() reads it; manual
		// times put sunrise at 6:00 and sunset at 21:00.
		prefs().putString("silhouette", "0").putString("manualTimes", "6:00 21:00").commit();
		assertEquals("night", phase(frameAt(3)));
		// Each phase is read from the bottom row's hue: sunrise shortly after 6:00, day near the
		// middle at 13.75, sunset shortly after 21:00, and night half an hour later.
		assertEquals("sunrise", phase(frameAt(6.2)));
		int morning = frameAt(6.7).getPixel(240, 799);
		Bitmap noon = frameAt(13.75);
		assertEquals("day", phase(noon));
		assertTrue("day is brightest at its middle", value(noon.getPixel(240, 799)) > value(morning));
		assertEquals("sunset", phase(frameAt(21.2)));
		assertEquals("night", phase(frameAt(21.7)));
		assertTrue("the preview shows its hint", hasHint(noon));

		// a part that does not parse keeps its default: sunset stays at 21
		prefs().putString("manualTimes", "7:30 x:00").commit();
		// The sunrise part "7:30" still parses, so night lasts until 7:30 and sunrise follows.
		assertEquals("night", phase(frameAt(7.2)));
		assertEquals("sunrise", phase(frameAt(7.7)));
		assertEquals("sunset", phase(frameAt(21.2)));

		// on the equator the sun sets about 18:00, long before the manual 21:00
		prefs().putString("latAndLon", "0 0").putBoolean("useSunSetCalculations", true).commit();
		// Calculations replace the manual times once they are on and a location is stored.
		assertEquals("night", phase(frameAt(19)));
		assertEquals("day", phase(frameAt(12)));
	}

	@Test
	public void sunSetCalculatorGivesBerlinsMidsummer() {
		// The calculator takes a calendar in the place's time zone and returns times as fractional
		// local hours. Here the expected values are 4:43 and 21:33, each within five minutes.
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("Europe/Berlin"));
		c.set(2024, Calendar.JUNE, 21, 12, 0);
		SunSetCalculator ssc = new SunSetCalculator(c, 52.5, 13.5);
		assertEquals(4 + 43 / 60.0, ssc.getSunRise(), 5 / 60.0);
		assertEquals(21 + 33 / 60.0, ssc.getSunSet(), 5 / 60.0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void sunAndMoonFollowTheirSettings() throws Exception {
		attach(false);
		// The default sun is a 300 px box centred at (240, 240). Size 0.5 halves it to 150 px, and
		// position 0.5, 0.5 moves its centre by half of half the width (120, to 360) and half of
		// half the height (200, to 440), which gives the box 285, 365, 435, 515. Each edge may be
		// off by 3 px.
		assertBox(new Rect(90, 90, 390, 390), box(frameAt(12), 0xffffd820));
		prefs().putString("sunAndMoonSize", "0.5").putString("sunAndMoonPositionX", "0.5")
				.putString("sunAndMoonPositionY", "0.5").commit();
		assertBox(new Rect(285, 365, 435, 515), box(frameAt(12), 0xffffd820));
		// At 2:00 the moon's colour appears instead.
		assertNotNull("the moon at night", box(frameAt(2), 0xffeeeedd));
		prefs().putBoolean("sunAndMoon", false).commit();
		assertNull(box(frameAt(12), 0xffffd820));
	}

	@Test
	public void cloudsLoadAndMoveAsSet() throws Exception {
		attach(false);
		// Identifiers are collected in a set, so the 14 counts different clouds, not entries in
		// the list.
		List<CloudData> clouds = stopWithClouds();
		Set<String> names = new HashSet<String>();
		for (CloudData c : clouds) {
			names.add(c.getIdentifier());
		}
		assertEquals(14, names.size());
		assertTrue(names.contains("cloud3") && names.contains("scalecloud17"));

		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		prefs().putString("cloudspeed", "4").commit();
		// Cloud speed 4 gives 30 frames per second, and each drawn frame moves each cloud by its
		// own speed.
		assertEquals(30, (int) getField(painter, "fps"));
		int[] x = xs(clouds);
		painter.draw(canvas);
		for (int i = 0; i < clouds.size(); i++) {
			assertEquals(x[i] + clouds.get(i).getSpeed(), clouds.get(i).getX());
		}
		prefs().putString("cloudspeed", "0").putString("cloudAmount", "0.5").commit();
		// Speed 0 gives 13 frames per second. With amount 0.5, only the first seven clouds move,
		// each by half its speed rounded up, so speed 3 moves 2 px; the rest stay where they are.
		assertEquals(13, (int) getField(painter, "fps"));
		x = xs(clouds);
		painter.draw(canvas);
		for (int i = 0; i < clouds.size(); i++) {
			int step = i < 7 ? (clouds.get(i).getSpeed() + 1) / 2 : 0;
			assertEquals(x[i] + step, clouds.get(i).getX());
		}

		// clouds drawn keep to their size and band; one past the right edge starts again left
		prefs().putString("cloudspeed", "4").putString("cloudAmount", "1").putString("cloudSize", "0.5")
				.putString("cloudMinY", "0.25").putString("cloudMaxY", "0.75").commit();
		// With size 0.5 and the band 0.25 to 0.75, drawn clouds must lie between rows 200 and 600
		// of 800.
		RecordingCanvas rec = new RecordingCanvas();
		boolean wrapped = false;
		for (int f = 0; f < 6000 && !wrapped; f++) {
			x = xs(clouds);
			int[] speed = new int[x.length];
			for (int i = 0; i < x.length; i++) {
				speed[i] = clouds.get(i).getSpeed();
			}
			painter.draw(rec);
			for (int i = 0; i < clouds.size(); i++) {
				CloudData c = clouds.get(i);
				// A cloud whose x went down has wrapped: its moved position was past the right
				// edge at 480, and it starts again at or left of minus its width at size 0.5.
				if (c.getX() < x[i]) {
					assertTrue(x[i] + speed[i] > 480 && c.getX() <= -c.getWidth(0.5));
					wrapped = true;
				}
			}
		}
		assertTrue(wrapped);
		int drawn = 0;
		for (Rect r : rec.targets) {
			// Full-width draws are the background and the silhouette, so they are left out of the
			// band check.
			if (r.width() < 480) {
				drawn++;
				assertTrue(r.toString(), r.top >= 200 && r.bottom <= 600);
			}
		}
		assertTrue(drawn > 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void silhouetteFollowsItsSettings() throws Exception {
		attach(false);
		// With the sun off and clouds kept to the top tenth, row 795 shows only the silhouette or
		// the sky.
		prefs().putBoolean("sunAndMoon", false).putString("cloudMaxY", "0.1").commit();
		// Expected bottom pixel for each silhouette choice, by index; choice 0 draws none, so the
		// sky's day colour shows there instead.
		int[] colours = { 0, 0xff222a48, 0xff30263c, 0xff16361a, 0xff485a18, 0xff4a3220, 0xff142c50,
				0xff18404a, 0xff141414, 0xff481c1c, 0xffffffff };
		for (int choice = 0; choice <= 10; choice++) {
			prefs().putString("silhouette", "" + choice).commit();
			int pixel = frameAt(12).getPixel(240, 795);
			if (choice == 0) {
				assertEquals("day", phaseOf(pixel));
			} else {
				assertEquals("choice " + choice, colours[choice], pixel);
			}
		}
		// Offset 100 lifts the silhouette by 100 px: for choice 8 the colour found at row 795
		// before is now found at row 695.
		prefs().putInt("silhouetteOffset", 100).commit();
		Bitmap lifted = frameAt(12);
		assertEquals(Color.WHITE, lifted.getPixel(240, 750));
		assertEquals(Color.WHITE, lifted.getPixel(240, 695));
		prefs().putString("silhouette", "8").commit();
		lifted = frameAt(12);
		assertEquals(Color.BLACK, lifted.getPixel(240, 750));
		assertEquals(0xff141414, lifted.getPixel(240, 695));
	}

	@Test
	public void silhouetteBehindCloudsSetsTheOrder() throws Exception {
		attach(false);
		stopWithClouds();
		prefs().putString("cloudspeed", "4").commit();
		RecordingCanvas rec = new RecordingCanvas();
		// A new canvas each frame keeps only the last frame's draws. Frames are drawn until one
		// holds at least three bitmaps: background, a cloud and the silhouette.
		for (int f = 0; f < 6000 && rec.targets.size() < 3; f++) {
			rec = new RecordingCanvas();
			painter.draw(rec);
		}
		// The silhouette is the only bitmap drawn 960 px wide; the background is always first.
		assertEquals("silhouette drawn last", 960, rec.targets.get(rec.targets.size() - 1).width());
		prefs().putBoolean("silhouetteBehindClouds", true).commit();
		rec = new RecordingCanvas();
		painter.draw(rec);
		assertEquals("silhouette drawn right after the background", 960, rec.targets.get(1).width());
	}

	@Test
	public void scrollingMovesCloudsAndSilhouette() throws Exception {
		attach(false);
		List<CloudData> clouds = stopWithClouds();
		int[] x = xs(clouds);
		// Offsets are sent straight to the engine. With moving on slide at its default, the clouds
		// shift by the same -120 px as the silhouette.
		host.engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, -120, 0);
		Thread.sleep(100);
		assertEquals(x[0] - 120, clouds.get(0).getX());
		assertEquals(-120, silhouetteLeft());

		// a swipe sends offsets in quick succession; the clouds end where the last one puts them
		x = xs(clouds);
		// 3000 offsets from -121 down to -3120; the last lies 3000 px beyond -120, so the clouds
		// end 3000 px left of where they were.
		for (int offset = -121; offset >= -3120; offset--) {
			host.engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, offset, 0);
		}
		Thread.sleep(500);
		assertEquals(x[0] - 3000, clouds.get(0).getX());

		// With moving on slide off, the clouds keep their place while the silhouette still follows
		// the offset.
		prefs().putBoolean("moveWhenSlide", false).commit();
		x = xs(clouds);
		host.engine.onOffsetsChanged(0.75f, 0, 0.25f, 0, -360, 0);
		Thread.sleep(100);
		assertEquals(x[0], clouds.get(0).getX());
		assertEquals(-240, silhouetteLeft());
	}

	/** Canvas that records where bitmaps are drawn. */
	static class RecordingCanvas extends Canvas {
		/**
		 * Only this drawBitmap overload is recorded, and it draws nothing; all other drawing goes
		 * on to the real canvas.
		 */
		final List<Rect> targets = new ArrayList<Rect>();

		RecordingCanvas() {
			super(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			targets.add(new Rect(dst));
		}
	}

	private int silhouetteLeft() {
		// Draws one frame and returns the left edge of the first 960-wide bitmap, or
		// Integer.MIN_VALUE if none was drawn.
		RecordingCanvas rec = new RecordingCanvas();
		painter.draw(rec);
		for (Rect r : rec.targets) {
			if (r.width() == 960) {
				return r.left;
			}
		}
		return Integer.MIN_VALUE;
	}

	private void attach(boolean preview) throws Exception {
		// Attaches at 480 by 800, the size of the frames drawn here.
		host = new WallpaperHost().attach(preview, 480, 800);
		painter = host.painter();
	}

	private SharedPreferences.Editor prefs() {
		// A new editor on each call; the tests chain puts on it and commit.
		return SettingsTest.prefs().edit();
	}

	/**
	 * Sets the clock to the given local hour, has the painter reload its background as it does
	 * every five minutes and draws a frame. (In native graphics mode the engine's surface is not
	 * valid, so its own thread draws nothing.)
	 */
	private Bitmap frameAt(double hour) throws Exception {
		// The offset is the wanted local time minus the current UTC time of day, so with UTC at
		// 10:00 and hour 12 the zone is +2 h. A negative offset works the same way.
		long utc = System.currentTimeMillis() % (24 * 3600 * 1000L);
		TimeZone.setDefault(new SimpleTimeZone((int) (hour * 3600 * 1000 - utc), "test"));
		painter.refreshBgImage();
		Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		painter.draw(new Canvas(frame));
		return frame;
	}

	/**
	 * Shows the wallpaper until its clouds are loaded and hides it again, so that frames are drawn
	 * here alone; the background and silhouette are loaded again as the painter does.
	 */
	private List<CloudData> stopWithClouds() throws Exception {
		// Stays shown only until the cloud list exists.
		host.setVisibility(true);
		List<CloudData> clouds = clouds();
		host.setVisibility(false);
		painter.refreshBgImage();
		return clouds;
	}

	@SuppressWarnings("unchecked")
	private List<CloudData> clouds() throws Exception {
		// Polls up to 100 times, 50 ms apart, for the cloud list, and returns null if it never
		// appears. The list is the painter's own, so later reads of it see the clouds move.
		Object cloudPainter = getField(painter, "cloudPainter");
		for (int i = 0; i < 100 && getField(cloudPainter, "clouds") == null; i++) {
			Thread.sleep(50);
		}
		return (List<CloudData>) getField(cloudPainter, "clouds");
	}

	/**
	 * A snapshot of the x positions, taken before a frame moves them.
	 */
	private static int[] xs(List<CloudData> clouds) {
		int[] x = new int[clouds.size()];
		for (int i = 0; i < x.length; i++) {
			x[i] = clouds.get(i).getX();
		}
		return x;
	}

	/** The phase that the colour at the bottom of the gradient belongs to. */
	private static String phase(Bitmap frame) {
		// Reads the pixel at the bottom row's middle.
		return phaseOf(frame.getPixel(240, 799));
	}

	/**
	 * Hue bands with open bounds: 190 to 210 is day, 25 to 45 sunrise, 5 to 25 sunset, 230 to 250
	 * night. Any other hue, 25 exactly included, returns "hue" and the number, so a failing assert
	 * shows the actual hue.
	 */
	private static String phaseOf(int colour) {
		float[] hsv = new float[3];
		Color.colorToHSV(colour, hsv);
		float h = hsv[0];
		return h > 190 && h < 210 ? "day" : h > 25 && h < 45 ? "sunrise" : h > 5 && h < 25 ? "sunset"
				: h > 230 && h < 250 ? "night" : "hue " + h;
	}

	/**
	 * The brightness part of HSV, from 0 to 1.
	 */
	private static float value(int colour) {
		float[] hsv = new float[3];
		Color.colorToHSV(colour, hsv);
		return hsv[2];
	}

	/**
	 * Looks for a strongly red pixel in rows 500 to 699, where the preview's hint is expected.
	 */
	private static boolean hasHint(Bitmap b) {
		for (int y = 500; y < 700; y++) {
			for (int x = 0; x < 480; x++) {
				int p = b.getPixel(x, y);
				if (Color.red(p) > 180 && Color.green(p) < 60 && Color.blue(p) < 60) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Each edge may differ by at most 3 px; the message shows both boxes.
	 */
	private static void assertBox(Rect expected, Rect actual) {
		assertTrue(expected + " " + actual, Math.abs(expected.left - actual.left) <= 3
				&& Math.abs(expected.top - actual.top) <= 3 && Math.abs(expected.right - actual.right) <= 3
				&& Math.abs(expected.bottom - actual.bottom) <= 3);
	}

	/** The bounds of the pixels of the given colour, or null. */
	private static Rect box(Bitmap b, int colour) {
		// Only pixels exactly equal to the colour count, so blended edge pixels fall outside the
		// box. Each match widens the box by one pixel.
		Rect r = null;
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				if (b.getPixel(x, y) == colour) {
					if (r == null) {
						r = new Rect(x, y, x + 1, y + 1);
					}
					r.union(x, y, x + 1, y + 1);
				}
			}
		}
		return r;
	}
}
