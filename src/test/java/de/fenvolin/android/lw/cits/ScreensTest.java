/*
 * Tests the two full-screen settings screens by opening each one from its entry in the settings,
 * feeding it synthetic touch events, and reading the numbers it stores as strings in the
 * preferences. In the cloud area screen, dragging moves the band's top and bottom edges; in the
 * sun screen, dragging moves the sun's position. In both screens, holding a finger still resets
 * the values. The events are sent straight to the screen's own view, which screen() takes as the
 * first child of the activity's content.
 */
package de.fenvolin.android.lw.cits;

import static de.fenvolin.android.lw.cits.SettingsTest.click;
import static de.fenvolin.android.lw.cits.SettingsTest.open;
import static de.fenvolin.android.lw.cits.SettingsTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class ScreensTest {

	@Test
	public void cloudAreaEdgesAreDraggedAndReset() throws Exception {
		View view = screen("movementArea");
		int h = view.getHeight();
		// the bottom edge up by 200 px
		drag(view, h - 50, h - 250);
		// Edges are stored as fractions of the view's height. Moving the bottom edge up by 200 px
		// from near the bottom gives (h - 200) / h.
		assertEquals((h - 200.0) / h, value("cloudMaxY"), 0.002);
		// the top edge down as far as it goes: it stays 200 px above the bottom one
		drag(view, 50, h);
		// The bottom edge is now at h - 200 and the top edge can come no closer than 200 px to it,
		// so it stops at h - 400.
		assertEquals((h - 400.0) / h, value("cloudMinY"), 0.002);
		// the bottom edge past the view's end: it stops there
		drag(view, h - 250, h + 300);
		assertEquals(1, value("cloudMaxY"), 0);

		// A hold resets the band to the whole height: top 0, bottom 1.
		hold(view);
		assertEquals(0, value("cloudMinY"), 0);
		assertEquals(1, value("cloudMaxY"), 0);
	}

	@Test
	public void sunIsDraggedClampedAndReset() throws Exception {
		View view = screen("sunAndMoonPosition");
		int w = view.getWidth();
		int h = view.getHeight();
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 160, 200);
		// The offset from where the finger went down is stored relative to half the view: X is 60
		// px over half the width (with w = 480, 60 / 240 = 0.25), and Y is 100 px over half the
		// height.
		assertEquals(60.0 / (w / 2), value("sunAndMoonPositionX"), 0.01);
		assertEquals(100.0 / (h / 2), value("sunAndMoonPositionY"), 0.01);
		// A move far outside the view clamps both values to plus or minus 1.5.
		touch(view, MotionEvent.ACTION_MOVE, 1600, -2000);
		touch(view, MotionEvent.ACTION_UP, 1600, -2000);
		assertEquals(1.5, value("sunAndMoonPositionX"), 0);
		assertEquals(-1.5, value("sunAndMoonPositionY"), 0);

		hold(view);
		assertEquals(0, value("sunAndMoonPositionX"), 0);
		assertEquals(0, value("sunAndMoonPositionY"), 0);
	}

	/** Opens the screen through its entry in the settings, as a user does. */
	private static View screen(String key) throws Exception {
		// Clicking the entry records the started intent instead of starting the screen, so the
		// screen is then built here from that intent.
		PreferenceActivity settings = open();
		click(settings, key);
		Intent intent = shadowOf(settings).getNextStartedActivity();
		Activity screen = StartRun.launch(intent.getComponent().getClassName(), intent);
		return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void drag(View view, int fromY, int toY) {
		// Drags at the horizontal middle of a 480-wide view, with one move straight to the target.
		touch(view, MotionEvent.ACTION_DOWN, 240, fromY);
		touch(view, MotionEvent.ACTION_MOVE, 240, toY);
		touch(view, MotionEvent.ACTION_UP, 240, toY);
	}

	/** Holds a finger still for longer than one and a half seconds. */
	private static void hold(View view) throws InterruptedException {
		// The sleep is real time. The events all carry 0 as their times, so the reset can only
		// come from the screen reading the clock between the down and the move.
		touch(view, MotionEvent.ACTION_DOWN, 240, 300);
		Thread.sleep(1600);
		touch(view, MotionEvent.ACTION_MOVE, 240, 300);
		touch(view, MotionEvent.ACTION_UP, 240, 300);
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time, event time and meta state are all 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static double value(String key) {
		// A missing key gives null and makes the parse throw, so a value must have been stored.
		return Double.parseDouble(prefs().getString(key, null));
	}
}
