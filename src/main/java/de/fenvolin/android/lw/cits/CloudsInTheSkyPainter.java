/*
 * Runs the wallpaper's frame loop and draws three layer painters onto the surface. start stops any
 * earlier run and reloads the background and silhouette. It then starts a daemon painting thread
 * and, after it, the cloud loader. Each loop step locks the canvas and draws background, clouds
 * and silhouette, in an order chosen by silhouetteBehindClouds, then sleeps to keep fps. Stop,
 * cleanup, offset, touch and preference events are passed to all three painters. This class itself
 * handles frame rate, slide movement and the keys that force a background reload.
 */
package de.fenvolin.android.lw.cits;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Clouds In The Sky painter.<br>
 * Runs the painting loop and delegates to the background, cloud and silhouette painters.
 */
public class CloudsInTheSkyPainter implements Runnable, Paintable {

	public static final boolean TESTMODE = false;
	public static final boolean DOLOG = false;

	/** application context */
	private final Context applicationContext;
	/** wallpaper engine */
	private final CloudsInTheSkyWallPaperService.CloudsInTheSkyEngine cloudsInTheSkyEngine;
	/** holder for the wallpaper surface */
	private final SurfaceHolder surfaceHolder;
	/** painting thread */
	private Thread thread;
	/** fps */
	private int fps = 21;
	/**
	 * When false, home-screen scroll offsets are not passed to the painters.
	 */
	private boolean moveWhenSlide = true;
	/**
	 * Chooses whether the silhouette is drawn before the clouds or after them.
	 */
	private boolean silhouetteBehindClouds = false;
	/** timestamp of last update */
	private long lastBgUpdate;
	/** painter for clouds */
	private Paintable cloudPainter;
	/** painter for silhouette */
	private Paintable silhouettePainter;
	/** painter for background */
	private Paintable backgroundPainter;

	public CloudsInTheSkyPainter(
			SurfaceHolder surfaceHolder,
			Context applicationContext,
			CloudsInTheSkyWallPaperService.CloudsInTheSkyEngine cloudsInTheSkyEngine) {
		this.surfaceHolder = surfaceHolder;
		this.applicationContext = applicationContext;
		this.cloudsInTheSkyEngine = cloudsInTheSkyEngine;
		this.cloudPainter = new CloudPainter(applicationContext, cloudsInTheSkyEngine);
		this.silhouettePainter = new SilhouettePainter(applicationContext);
		this.backgroundPainter = new BackgroundPainter(applicationContext);
	}

	@Override
	public void run() {

		// only paint at certain fps
		try {
			while (true) {
				long start = System.currentTimeMillis();

				// reload background periodically
				if (lastBgUpdate > 0 && lastBgUpdate + 1000 * 60 * 5 < System.currentTimeMillis()) {
					refreshBgImage();
				}

				drawFrame();

				long used = System.currentTimeMillis() - start;
				// Example at 21 fps: 1000/21 = 47 ms per frame, so a 30 ms frame sleeps 17 ms. Any
				// frame that took 37 ms or more still sleeps 10 ms.
				Thread.sleep(Math.max(1000 / fps - used, 10));
			}
		} catch (InterruptedException e) {
			// ok
		}
	}

	/**
	 * Synchronized on this, like refreshBgImage, so a background and silhouette restart never
	 * overlaps a frame being drawn.
	 */
	private synchronized void drawFrame() {
		Canvas canvas = null;
		try {
			// lockCanvas can return null, for example before the surface exists; that frame is
			// then skipped and nothing is unlocked.
			canvas = surfaceHolder.lockCanvas();
			if (canvas != null) {
				draw(canvas);
			}
		} finally {
			if (canvas != null) {
				try {
					surfaceHolder.unlockCanvasAndPost(canvas);
				} catch (IllegalArgumentException e) {
					// ok
				}
			}
		}
	}

	@Override
	public void draw(Canvas c) {
		if (c != null) {
			// Background first; the silhouette goes here only when it belongs behind the clouds.
			backgroundPainter.draw(c);
			
			if(silhouetteBehindClouds) {
				silhouettePainter.draw(c);
			}
		}

		if (c != null) {
			cloudPainter.draw(c);
		}

		if (c != null && !silhouetteBehindClouds) {
			silhouettePainter.draw(c);
		}
		
		if (cloudsInTheSkyEngine.isPreview()) {
			TextPaint textPaint = new TextPaint();
			textPaint.setAntiAlias(true);
			textPaint.setColor(Color.argb(220, 220, 20, 20));
			textPaint.setShadowLayer(1f, 1f, 1f, Color.WHITE);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			textPaint.setTextAlign(Paint.Align.CENTER);
			
			if(c!=null) {
				textPaint.setTextSize(c.getWidth() / 20);
				String txt = applicationContext.getString(R.string.settings_cits_latAndLon_hint);
				StaticLayout staticLayout = new StaticLayout(txt, textPaint, c.getWidth(), Layout.Alignment.ALIGN_NORMAL,
						1.0F, 1.0F, true);
				// Moves the origin so the wrapped hint text ends 100 px above the bottom edge of
				// the canvas.
				c.translate(c.getWidth() / 2, c.getHeight() - 100 - staticLayout.getHeight());
				staticLayout.draw(c);
			}
		}
	}

	public boolean isAlive() {
		return thread != null && thread.isAlive();
	}

	@Override
	public void start() {
		// Stopping first ensures only one painting thread runs.
		stop();
		
		// Called before the thread starts, so the background layers are loading and lastBgUpdate
		// is set, which turns on the periodic reload.
		refreshBgImage();
		
		thread = new Thread(this, "CITS-Painter");
		thread.setDaemon(true);
		thread.start();

		cloudPainter.start();
	}

	public synchronized void refreshBgImage() {
		lastBgUpdate = System.currentTimeMillis();
		backgroundPainter.start();
		silhouettePainter.start();
	}

	@Override
	public void stop() {
		cloudPainter.stop();
		silhouettePainter.stop();
		backgroundPainter.stop();

		if (thread != null && thread.isAlive()) {
			thread.interrupt();
		}

		// wait for thread to "stop"
		int c = 0;
		try {
			while (thread != null && thread.isAlive() && c < 200) {
				Thread.sleep(10);
				c++;
			}
		} catch (InterruptedException ie) {
			// ok
		}

		// clear cache
		cleanup();
		System.gc();
	}

	@Override
	public void cleanup() {
		cloudPainter.cleanup();
		silhouettePainter.cleanup();
		backgroundPainter.cleanup();
	}

	@Override
	public void changeOffset(final int xPixelOffset, final float xOffset,
			final float xOffsetStep) {

		if (moveWhenSlide) {
			cloudPainter.changeOffset(xPixelOffset, xOffset, xOffsetStep);
			silhouettePainter.changeOffset(xPixelOffset, xOffset, xOffsetStep);
			backgroundPainter.changeOffset(xPixelOffset, xOffset, xOffsetStep);
		}
	}

	@Override
	public void screenTouched(MotionEvent event) {
		cloudPainter.screenTouched(event);
		silhouettePainter.screenTouched(event);
		backgroundPainter.screenTouched(event);
	}

	/**
	 * Modes 0 to 4 give 13, 18, 21, 25 and 30 fps; unknown values fall back to 21, the same as the
	 * default mode "2".
	 */
	private void setSpeedMode(int speedmode) {
		switch (speedmode) {
		case 0:
			fps = 13;
			break;
		case 1:
			fps = 18;
			break;
		case 2:
			fps = 21;
			break;
		case 3:
			fps = 25;
			break;
		case 4:
			fps = 30;
			break;
		default:
			fps = 21;
			break;
		}
	}

	@Override
	public void preferenceChanged(SharedPreferences prefs, String key) {
		// The painters handle their own keys first; the keys below are the ones this class uses
		// itself.
		cloudPainter.preferenceChanged(prefs, key);
		silhouettePainter.preferenceChanged(prefs, key);
		backgroundPainter.preferenceChanged(prefs, key);

		// speedmode
		if (key == null || "cloudspeed".equals(key)) {
			try {
				setSpeedMode(Integer.parseInt(prefs.getString("cloudspeed", "2")));
			} catch (Throwable t) {
				// ignore
			}
		}
		if (key == null || "moveWhenSlide".equals(key)) {
			try {
				moveWhenSlide = prefs.getBoolean("moveWhenSlide", true);
			} catch (Throwable t) {
				// ignore
			}
		}
		// Only these keys reload background and silhouette; a null key does not, as start()
		// reloads them anyway.
		if ("latAndLon".equals(key) || "manualTimes".equals(key) || "useSunSetCalculations".equals(key)
				|| "sunAndMoonSize".equals(key) || "sunAndMoon".equals(key) || "backgroundimage".equals(key)) {
			refreshBgImage();
		}
		if(key == null || "silhouetteBehindClouds".equals(key)) {
			silhouetteBehindClouds =  prefs.getBoolean("silhouetteBehindClouds", false);
		}
	}
	

}
