/*
 * Stand-in for Android's wallpaper host, which is not rebuilt here: under Robolectric it binds
 * CloudsInTheSkyWallPaperService as the system binds a live wallpaper, attaches one engine through
 * IWallpaperService with a connection of its own, turns the default display on and shows or hides
 * the engine through IWallpaperEngine. The start run and the tests use it.
 */
package de.fenvolin.android.lw.cits;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class WallpaperHost {

	public final CloudsInTheSkyWallPaperService service =
			Robolectric.setupService(CloudsInTheSkyWallPaperService.class);
	/** the engine as the host sees it */
	public IWallpaperEngine remote;
	/** the engine the service created */
	public CloudsInTheSkyWallPaperService.CloudsInTheSkyEngine engine;

	/** Binds the service and attaches an engine of the given size, in preview or not. */
	public WallpaperHost attach(boolean preview, int width, int height) throws Exception {
		// Robolectric leaves the display's committed state unknown, and an engine on such a display
		// never becomes visible; the host's display is on.
		DisplayManagerGlobal global = DisplayManagerGlobal.getInstance();
		DisplayInfo info = global.getDisplayInfo(Display.DEFAULT_DISPLAY);
		info.state = Display.STATE_ON;
		info.committedState = Display.STATE_ON;
		ReflectionHelpers.callInstanceMethod(Shadow.extract(global), "changeDisplay",
				ClassParameter.from(int.class, Display.DEFAULT_DISPLAY), ClassParameter.from(DisplayInfo.class, info));
		IBinder binder = service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE));
		IWallpaperService.Stub.asInterface(binder).attach(new IWallpaperConnection.Stub() {
			@Override
			public void attachEngine(IWallpaperEngine e, int displayId) {
				remote = e;
			}

			@Override
			public void engineShown(IWallpaperEngine e) {
			}

			@Override
			public android.os.ParcelFileDescriptor setWallpaper(String name) {
				return null;
			}

			@Override
			public void onWallpaperColorsChanged(android.app.WallpaperColors colors, int displayId) {
			}

			@Override
			public void onLocalWallpaperColorsChanged(android.graphics.RectF area,
					android.app.WallpaperColors colors, int displayId) {
			}
		}, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, width, height, new Rect(),
				Display.DEFAULT_DISPLAY, 1, null);
		idle();
		engine = ReflectionHelpers.getField(remote, "mEngine");
		return this;
	}

	/** The engine's painter, read from the engine's own field. */
	public CloudsInTheSkyPainter painter() {
		return ReflectionHelpers.getField(engine, "painter");
	}

	public void setVisibility(boolean visible) throws Exception {
		remote.setVisibility(visible);
		idle();
	}

	public void destroy() throws Exception {
		remote.destroy();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
