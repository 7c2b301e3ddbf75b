/*
 * Tests the settings activity: that every entry is present, that dependent entries follow the
 * entries they depend on, and how a picked background image is resolved, stored, drawn and
 * converted from an older stored form. It also provides open, prefs and click, which DialogsTest,
 * ScreensTest and WallpaperTest use. Entries are clicked through the settings' list as a user
 * clicks them, and each click is followed by running the main looper. All settings are read from
 * the shared preferences file "cloudsInTheSky".
 */
package de.fenvolin.android.lw.cits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
@SuppressWarnings("deprecation")
public class SettingsTest {

	@Test
	public void everyEntryIsThereAndDependentsFollow() {
		PreferenceActivity settings = open();
		for (String key : new String[] { "backgroundimage", "moveWhenSlide", "cloudspeed", "cloudAmount",
				"cloudSize", "movementArea", "sunAndMoon", "sunAndMoonSize", "sunAndMoonPosition", "silhouette",
				"silhouetteOffset", "silhouetteBehindClouds", "useSunSetCalculations", "latAndLon",
				"manualTimes", "copyright" }) {
			// Each key must be found in the preference tree; the key names the failing entry.
			assertNotNull(key, settings.findPreference(key));
		}
		// Defaults: the silhouette entries are enabled, manual times are on while latitude and
		// longitude are off, and the sun's size and position are enabled.
		assertTrue(enabled(settings, "silhouetteOffset") && enabled(settings, "silhouetteBehindClouds"));
		assertTrue(enabled(settings, "manualTimes") && !enabled(settings, "latAndLon"));
		assertTrue(enabled(settings, "sunAndMoonSize") && enabled(settings, "sunAndMoonPosition"));

		// Choice 0 of the silhouette list, which WallpaperTest shows draws no silhouette, disables
		// both entries that depend on it.
		choose(settings, "silhouette", 0);
		assertFalse(enabled(settings, "silhouetteOffset") || enabled(settings, "silhouetteBehindClouds"));
		click(settings, "useSunSetCalculations");
		// Turning calculations on swaps which of the two time sources is enabled.
		assertTrue(!enabled(settings, "manualTimes") && enabled(settings, "latAndLon"));
		click(settings, "sunAndMoon");
		assertFalse(enabled(settings, "sunAndMoonSize") || enabled(settings, "sunAndMoonPosition"));
		// The default of true in the read proves that false was actually stored by the click.
		assertFalse(prefs().getBoolean("sunAndMoon", true));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void customBackgroundIsPickedStoredAndDrawn() throws Exception {
		// A 100 by 100 red PNG in the cache directory stands for the image the user picks.
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "red.png");
		Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(image)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, image.getPath());
		Uri picked = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

		PreferenceActivity settings = open();
		choose(settings, "backgroundimage", 1);
		// Choice 1 of the background list starts a chooser for a result; the GET_CONTENT intent
		// for images travels inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
		Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		// The file path is stored, not the picked Uri.
		assertEquals(image.getPath(), prefs().getString("backgroundimage", null));

		// the wallpaper reads the image through a stream that it closes again
		final byte[] png = Files.readAllBytes(image.toPath());
		// Counts streams opened minus streams closed for the image's file Uri, so 0 after the
		// frame means every stream the painter opened was closed again.
		final int[] open = { 0 };
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
				Uri.fromFile(image), () -> new ByteArrayInputStream(png) {
					{
						open[0]++;
					}

					@Override
					public void close() {
						open[0]--;
					}
				});
		WallpaperHost host = new WallpaperHost().attach(false, 480, 800);
		Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		host.painter().draw(new Canvas(frame));
		// A pixel away from the top half is red only if the picked image was drawn as the
		// background.
		assertEquals(Color.RED, frame.getPixel(10, 300));
		assertEquals(0, open[0]);

		choose(settings, "backgroundimage", 1);
		Intent again = shadowOf(settings).getNextStartedActivityForResult().intent;
		shadowOf(settings).receiveResult(again, Activity.RESULT_CANCELED, null);
		// A cancelled pick clears the stored path to an empty string.
		assertEquals("", prefs().getString("backgroundimage", null));

		// an image that the media store no longer holds gives no path, picked or stored before
		Uri gone = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99");
		choose(settings, "backgroundimage", 1);
		Intent third = shadowOf(settings).getNextStartedActivityForResult().intent;
		shadowOf(settings).receiveResult(third, Activity.RESULT_OK, new Intent().setData(gone));
		assertEquals("", prefs().getString("backgroundimage", null));
		// An int under the key is the older stored form, which opening the settings replaces. Here
		// 99 resolves to no image, so the result is an empty string.
		prefs().edit().clear().putInt("backgroundimage", 99).commit();
		open();
		assertEquals("", prefs().getString("backgroundimage", ""));

		// an older version stored the media store's id of the image's thumbnail
		Uri thumbnail = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, row);
		// The thumbnail row was inserted with the same path column, so its id converts to the
		// image's path.
		prefs().edit().clear().putInt("backgroundimage", Integer.parseInt(thumbnail.getLastPathSegment()))
				.commit();
		open();
		assertEquals(image.getPath(), prefs().getString("backgroundimage", null));
	}

	static PreferenceActivity open() {
		// Builds a new settings activity through create, start and resume on every call; the tests
		// call it again to run the conversion of stored values.
		return Robolectric.buildActivity(CloudsInTheSkySettings.class).setup().get();
	}

	static SharedPreferences prefs() {
		// Mode 0 is the private mode.
		return RuntimeEnvironment.getApplication().getSharedPreferences("cloudsInTheSky", 0);
	}

	private static boolean enabled(PreferenceActivity settings, String key) {
		// Throws if the key has no entry.
		return settings.findPreference(key).isEnabled();
	}

	/** Clicks the entry of the key in the settings' list, as a user does. */
	static void click(PreferenceActivity settings, String key) {
		// Compares entries by identity against every position of the root adapter, so a key with
		// no entry clicks nothing. The looper is then run so that dialogs, started activities and
		// stores have happened before the caller goes on.
		ListView list = settings.getListView();
		ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == settings.findPreference(key)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a list entry and chooses one of its items in the dialog that opens. */
	private static void choose(PreferenceActivity settings, String key, int item) {
		// The item's position also serves as its id.
		click(settings, key);
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
