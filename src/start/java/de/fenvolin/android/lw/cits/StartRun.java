/*
 * The start run: runs the wallpaper under Robolectric as Android's wallpaper host does, and opens
 * its settings and the two full-screen screens as the wallpaper picker and the settings do. Each
 * screen is saved as a PNG under target/ to be looked at. Started by the README's start command;
 * not part of the default test run.
 */
package de.fenvolin.android.lw.cits;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceActivity;
import android.app.WallpaperInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class StartRun {

	@Test
	public void wallpaperRunsWhileShown() throws Exception {
		WallpaperHost host = new WallpaperHost().attach(false, 480, 800);
		CloudsInTheSkyPainter painter = host.painter();
		host.setVisibility(true);
		Thread.sleep(500);
		assertTrue("painter thread runs while shown", painter.isAlive());
		host.setVisibility(false);
		assertFalse("painter thread stops when hidden", painter.isAlive());
		host.destroy();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void wallpaperFrame() throws Exception {
		WallpaperHost host = new WallpaperHost().attach(false, 480, 800);
		// Attaching started the painter: it loads its layers and clouds. In native graphics mode the
		// engine's surface is not valid, so the frames are drawn on a bitmap of the screen's size.
		CloudsInTheSkyPainter painter = host.painter();
		Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		// Frames are drawn until a cloud, white, has drifted into view, and a while after.
		for (int i = 0; i < 5000 && !hasWhite(frame); i++) {
			painter.draw(canvas);
		}
		for (int i = 0; i < 150; i++) {
			painter.draw(canvas);
		}
		save(frame, "wallpaper");
		assertTrue("a cloud drifted into view", hasWhite(frame));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void settingsAndScreens() throws Exception {
		ServiceInfo si = RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(
				new ComponentName(RuntimeEnvironment.getApplication(), CloudsInTheSkyWallPaperService.class),
				PackageManager.GET_META_DATA);
		WallpaperInfo info = new WallpaperInfo(RuntimeEnvironment.getApplication(),
				new android.content.pm.ResolveInfo() {{ serviceInfo = si; }});
		PreferenceActivity settings = (PreferenceActivity) launch(info.getSettingsActivity(), null);
		save(screen(settings), "settings");
		openEntry(settings, "movementArea", "cloud-area");
		openEntry(settings, "sunAndMoonPosition", "sun-position");
	}

	@SuppressWarnings("deprecation")
	private static void openEntry(PreferenceActivity settings, String key, String name) throws Exception {
		Intent intent = settings.findPreference(key).getIntent();
		settings.startActivity(intent);
		Intent started = shadowOf(settings).getNextStartedActivity();
		save(screen(launch(started.getComponent().getClassName(), started)), name);
	}

	/** Creates, starts and shows the named activity, as Android does for the intent. */
	static Activity launch(String className, Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class), intent)
				.setup().get();
	}

	static Bitmap screen(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		return b;
	}

	private static boolean hasWhite(Bitmap b) {
		for (int y = 0; y < b.getHeight(); y += 4)
			for (int x = 0; x < b.getWidth(); x += 4)
				if (b.getPixel(x, y) == 0xffffffff) return true;
		return false;
	}

	static void save(Bitmap b, String name) throws Exception {
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
