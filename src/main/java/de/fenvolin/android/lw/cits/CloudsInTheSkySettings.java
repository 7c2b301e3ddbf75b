/*
 * Settings screen for the "cloudsInTheSky" preferences file, which the wallpaper engine also reads
 * and listens to. onCreate first converts an older integer "backgroundimage" value into a file
 * path string. It then loads the preference XML, registers for changes and enables or disables
 * dependent entries. Choosing "custom" as the background opens an image picker. onActivityResult
 * writes the chosen file path, or an empty string, back under "backgroundimage", and the engine's
 * listener passes it to the painters.
 */
package de.fenvolin.android.lw.cits;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;

public class CloudsInTheSkySettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// define settings used: clouds-in-the-sky settings
		getPreferenceManager().setSharedPreferencesName("cloudsInTheSky");

		SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();

		// cleanup old settings
		{
			boolean isStringVal = false;
			try {
				// getString throws when the stored value is an integer; a missing key returns the
				// default, so isStringVal is true then.
				sharedPreferences.getString("backgroundimage", "");
				isStringVal = true;
			} catch (Throwable t) {
				// ignore
			}
			if (!isStringVal) {
				int bgresid = 0;
				try {
					// The old integer is used as an id in MediaStore's external image thumbnails
					// and turned into a file path; 0 or less becomes an empty string.
					bgresid = sharedPreferences.getInt("backgroundimage", 0);
				} catch (Throwable t) {
					// ignore
					t.printStackTrace();
				}
				try {
					final SharedPreferences.Editor editor = sharedPreferences.edit();
					if (bgresid <= 0) {
						editor.putString("backgroundimage", "");
					} else {
						final String path = getPath(Uri.withAppendedPath(
								MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, bgresid + ""));
						editor.putString("backgroundimage", path);
					}
					editor.commit();
				} catch (Throwable t) {
					// The integer goes even when its path is not found, as the list entry reads a
					// string.
					t.printStackTrace();
					sharedPreferences.edit().putString("backgroundimage", "").commit();
				}
			}
		}

		addPreferencesFromResource(R.xml.cits_setting);

		// Registered after the XML is loaded, so updateStates can find every preference; onDestroy
		// unregisters it.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		updateStates(sharedPreferences);

	}

	@Override
	protected void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only these keys change which entries are enabled.
		if ("silhouette".equals(key) || "useSunSetCalculations".equals(key) || "sunAndMoon".equals(key)) {
			updateStates(prefs);
		}

		if ("backgroundimage".equals(key)) {
			String bgimgpath = null;
			try {
				bgimgpath = prefs.getString("backgroundimage", "");
			} catch (Throwable t) {
				// ignore
			}

			// The value "custom" opens a picker with request code 1; onActivityResult then
			// replaces "custom" with a path.
			if ("custom".equals(bgimgpath)) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateStates(SharedPreferences prefs) {
		// Silhouette "0" disables its offset and layering options. useSunSetCalculations switches
		// between latAndLon and manualTimes, and sunAndMoon controls size and position.
		int silhouette = Integer.parseInt(prefs.getString("silhouette", "1"));
		findPreference("silhouetteOffset").setEnabled(silhouette != 0);
		findPreference("latAndLon").setEnabled(prefs.getBoolean("useSunSetCalculations", false));
		findPreference("manualTimes").setEnabled(!prefs.getBoolean("useSunSetCalculations", false));
		findPreference("sunAndMoonSize").setEnabled(prefs.getBoolean("sunAndMoon", true));
		findPreference("sunAndMoonPosition").setEnabled(prefs.getBoolean("sunAndMoon", true));
		findPreference("silhouetteBehindClouds").setEnabled(silhouette != 0);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or other result stores an empty string, so "custom" is always overwritten.
		String selectedImagePath = "";
		if (resultCode == RESULT_OK && requestCode == 1) {
			Uri selectedImageUri = data.getData();
			String bgimgpath = getPath(selectedImageUri);
			selectedImagePath = bgimgpath == null ? "" : bgimgpath;
		}

		final SharedPreferences sharedPreferences = getSharedPreferences("cloudsInTheSky", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("backgroundimage", selectedImagePath);
		editor.commit();
		// The list entry still holds "custom" and would not see that choice made again.
		((ListPreference) findPreference("backgroundimage")).setValue(selectedImagePath);
	}

	@SuppressWarnings("deprecation")
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor == null)
			return null;
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index < 0 || !cursor.moveToFirst())
			return null;
		return cursor.getString(column_index);
	}

}
