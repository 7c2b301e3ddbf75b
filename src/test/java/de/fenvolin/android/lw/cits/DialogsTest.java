/*
 * Tests the settings' dialogs the way a user meets them: SettingsTest's open and click bring up
 * the settings and open an entry's dialog, the helpers here fill its fields or slider and press
 * one of its buttons, and the asserts then read the shared preferences and the toasts. The helpers
 * always work on the latest dialog Robolectric has seen, so each step needs the right dialog to be
 * open. Each press runs the main looper so that work posted by the dialog is finished before
 * anything is checked.
 */
package de.fenvolin.android.lw.cits;

import static de.fenvolin.android.lw.cits.SettingsTest.click;
import static de.fenvolin.android.lw.cits.SettingsTest.open;
import static de.fenvolin.android.lw.cits.SettingsTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class DialogsTest {

	@Test
	public void locationIsTypedOrFetched() {
		PreferenceActivity settings = open();
		// Turns sun-set calculations on; SettingsTest shows that latAndLon starts disabled and is
		// enabled only after this click.
		click(settings, "useSunSetCalculations");
		// The latitude and longitude dialog has exactly two fields, filled in view order: latitude
		// first, then longitude.
		type(settings, "latAndLon", "48.14", "11.58");
		press(DialogInterface.BUTTON_POSITIVE);
		// Both numbers are stored in one string, separated by a single space.
		assertEquals("48.14 11.58", prefs().getString("latAndLon", null));

		type(settings, "latAndLon", "48.14", "east");
		press(DialogInterface.BUTTON_POSITIVE);
		// A longitude that does not parse does not stop the store: the latitude is kept as typed,
		// the longitude is stored as 13.5, and a toast names the longitude error.
		assertEquals("48.14 13.5", prefs().getString("latAndLon", null));
		assertEquals(string(R.string.settings_cits_latAndLon_longitudeError), ShadowToast.getTextOfLatestToast());

		// with location off the button is off; with the network's location on, it fills both
		// fields from its fix
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		click(settings, "latAndLon");
		// The first visible button in the dialog is its location button, as the text checked below
		// shows, so OK and Cancel are not counted here.
		assertFalse(views(Button.class).get(0).isEnabled());
		// Closes the dialog before the network provider is switched on and the entry is opened
		// again.
		press(DialogInterface.BUTTON_NEGATIVE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		click(settings, "latAndLon");
		Button button = views(Button.class).get(0);
		assertEquals(string(R.string.settings_cits_latAndLon_gpsEnabled), button.getText().toString());
		button.performClick();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(52.51873);
		fix.setLongitude(13.40548);
		// The simulated network fix reaches the dialog only once the main looper has run. Both
		// fields then hold the fix rounded to two decimals: 52.51873 becomes "52.52" and 13.40548
		// becomes "13.41".
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		List<EditText> fields = views(EditText.class);
		assertEquals("52.52", fields.get(0).getText().toString());
		assertEquals("13.41", fields.get(1).getText().toString());
	}

	@Test
	public void manualTimesAreTypedWithFallbacks() {
		PreferenceActivity settings = open();
		// Four fields in view order: sunrise hour and minute, then sunset hour and minute, stored
		// as "7:30 20:15".
		type(settings, "manualTimes", "7", "30", "20", "15");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("7:30 20:15", prefs().getString("manualTimes", null));

		type(settings, "manualTimes", "5", "", "x", "45");
		press(DialogInterface.BUTTON_POSITIVE);
		// The empty minute is stored as 0, with no zero padding ("5:0"). The hour "x" does not
		// parse, so the sunset hour falls back to 21, giving "21:45".
		assertEquals("5:0 21:45", prefs().getString("manualTimes", null));
		assertEquals(string(R.string.settings_cits_manualTimes_error), ShadowToast.getTextOfLatestToast());
		// The count covers every toast shown since the test began, not only those of the last
		// dialog.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void silhouetteOffsetIsStoredOnOkOnly() {
		// Stored before the settings open, so the dialog's slider has a value to start from.
		prefs().edit().putInt("silhouetteOffset", 40).commit();
		PreferenceActivity settings = open();
		click(settings, "silhouetteOffset");
		assertEquals(40, views(SeekBar.class).get(0).getProgress());
		views(SeekBar.class).get(0).setProgress(120);
		assertEquals(string(R.string.settings_cits_silhouetteOffset_current) + " 120px",
				views(TextView.class).get(1).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		// The default of -1 tells a missing key apart from a stored value.
		assertEquals(120, prefs().getInt("silhouetteOffset", -1));

		// opened again, the slider shows the stored value
		click(settings, "silhouetteOffset");
		assertEquals(120, views(SeekBar.class).get(0).getProgress());
		views(SeekBar.class).get(0).setProgress(30);
		// Cancel leaves the stored 120 in place even though the slider was moved to 30.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(120, prefs().getInt("silhouetteOffset", -1));
	}

	/**
	 * Opens the entry's dialog and fills its fields but presses no button. It first checks that
	 * the dialog shows exactly as many visible edit fields as texts were given.
	 */
	private static void type(PreferenceActivity settings, String key, String... texts) {
		click(settings, key);
		List<EditText> fields = views(EditText.class);
		assertEquals(texts.length, fields.size());
		for (int i = 0; i < texts.length; i++) {
			fields.get(i).setText(texts[i]);
		}
	}

	/**
	 * Assumes the latest dialog is an AlertDialog. Running the looper afterwards lets the dialog's
	 * stores and toasts finish.
	 */
	private static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The views of the type in the open dialog, in their order. */
	private static <T extends View> List<T> views(Class<T> type) {
		// Starts from the decor view of the latest dialog, so a dialog must have been opened
		// first.
		List<T> found = new ArrayList<T>();
		collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type, found);
		return found;
	}

	/**
	 * Walks the tree depth first, parent before children, so the list follows the layout's order.
	 * Only a view's own visibility is checked, so a visible view inside a hidden group is still
	 * found.
	 */
	private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) {
			found.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, found);
			}
		}
	}
}
