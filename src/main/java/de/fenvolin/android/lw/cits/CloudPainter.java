/*
 * Animates cloud bitmaps that drift rightwards across the wallpaper canvas. start builds the cloud
 * list once, on a background daemon thread. That thread scans the raw resources and gives each
 * cloud a random speed, an x left of the screen and a y inside the band set by miny and maxy, then
 * assigns the finished list in one step. Until then draw paints no clouds. Each draw call moves
 * every cloud by its speed divided by speedscale, paints the visible ones, and sends any cloud
 * that has passed the right edge back to a new spot left of the screen. changeOffset shifts all
 * clouds when the home screen scrolls, and preferenceChanged sets the values the next frame uses.
 */
package de.fenvolin.android.lw.cits;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class CloudPainter implements Paintable {

	/** cloud loading thread */
	private Thread cloudLoader;
	/** cache of all paintable clouds */
	private ArrayList<CloudData> clouds;
	/** last known x offset to calculate movement */
	private int lastXPixelOffset;
	/** are clouds stopped? */
	private boolean cloudsStopped = false;
	/** relative cloud size */
	private double cloudSize = 1.0;
	/** divisor applied to the cloud speed */
	private int speedscale = 1;
	/** amount of clouds to paint */
	private double cloudAmount = 1.0;
	/** min y position of a cloud */
	private double miny = 0.0;
	/** max y position of a cloud */
	private double maxy = 1.0;
	/** application context */
	private final Context applicationContext;
	/** wallpaper engine */
	private CloudsInTheSkyWallPaperService.CloudsInTheSkyEngine cloudsInTheSkyEngine;

	public CloudPainter(Context applicationContext,
			CloudsInTheSkyWallPaperService.CloudsInTheSkyEngine cloudsInTheSkyEngine) {
		this.applicationContext = applicationContext;
		this.cloudsInTheSkyEngine = cloudsInTheSkyEngine;
	}

	@Override
	public void start() {
		// create clouds once
		if (clouds == null) {
			// clouds stays null until the loader thread assigns the finished list.
			createClouds();
		}
	}

	@Override
	public void stop() {
		// stop cloud loader thread
		if (cloudLoader != null && cloudLoader.isAlive()) {
			// Interrupting makes the loader's next Thread.sleep(0) throw InterruptedException,
			// which ends loading before any list is assigned.
			cloudLoader.interrupt();
		}
	}

	@Override
	public void cleanup() {
		// clear cache
		if (clouds != null) {
			for(CloudData c: clouds) {
				c.clearCache();
			}
		}
	}

	private void createClouds() {
		// load clouds images from resources and pre-cache position
		cloudLoader = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ArrayList<CloudData> innerclouds = new ArrayList<CloudData>();

					// get available cloud images
					ArrayList<String> identifiers = new ArrayList<String>();
					Display display = ((WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE))
							.getDefaultDisplay();
					int dWidth = display.getWidth();
					int dHeight = display.getHeight();
					Resources resources = applicationContext.getResources();
					// Probes the names scalecloud1..scalecloud199 and cloud1..cloud199; a
					// scalecloud entry wins when both exist, and numbers with neither are skipped.
					for (int i = 1; i < 200; i++) {
						// A zero sleep acts as an interruption check, so stop() can end this loop
						// early.
						Thread.sleep(0);
						if (resources.getIdentifier("scalecloud" + i, "raw", "de.fenvolin.android.lw.cits") != 0) {
							identifiers.add("scalecloud" + i);
						} else if (resources.getIdentifier("cloud" + i, "raw", "de.fenvolin.android.lw.cits") != 0) {
							identifiers.add("cloud" + i);
						}
					}

					// randomly calculate initial x values and move speed
					Random r = new Random();
					// Integer math truncates before multiplying: with 5 clouds and a width of 480,
					// 5*3/4 = 3, giving 1440 px of room left of the screen.
					int maxWidth = identifiers.size() * 3 / 4 * dWidth;
					// Example: a height of 800 with miny 0.1 and maxy 0.5 gives starty 80, endy
					// 400 and diffy 320.
					int starty = Math.max(10, (int) Math.floor(dHeight * miny));
					int endy = Math.max(10, (int) Math.floor(dHeight * maxy));
					int diffy = endy - starty;
					for (String idf : identifiers) {
						Thread.sleep(0);
						CloudData cloud = new CloudData(applicationContext, idf, display.getHeight());
						// Loads the bitmap so the width and height below can be measured.
						cloud.getCloud();

						int cloudHeight = cloud.getHeight(cloudSize);
						// Speed is 1, 2 or 3 pixels per frame before speedscale is applied.
						cloud.setSpeed(r.nextInt(3) + 1);
						int newX = -r.nextInt(Math.max(10, maxWidth));
						cloud.setX(newX);
						// If the random x still leaves the cloud overlapping the screen, it is
						// pushed fully left: a width of 300 at x -100 becomes x -300.
						if (cloud.getWidth(cloudSize) + newX > 0) {
							newX = -cloud.getWidth(cloudSize);
						}
						cloud.setX(newX);

						// y is drawn from [starty, starty + randomArea) so the cloud fits in the
						// band: diffy 320 and height 120 give y from 80 to 279. A cloud taller
						// than the band gets y -1, which draw never paints.
						int randomArea = diffy - cloudHeight;
						if (randomArea >= 0 && cloudHeight <= diffy) {
							int nextY = starty + (randomArea == 0 ? 0 : r.nextInt(randomArea));
							cloud.setY(nextY);
						} else {
							cloud.setY(-1);
						}

						// Clears the cache once measuring is done; draw calls getCloud again when
						// the cloud is visible.
						cloud.clearCache();
						innerclouds.add(cloud);
					}
					// Assigned only after every cloud is set up, so draw sees either null or a
					// complete list.
					clouds = new ArrayList<CloudData>(innerclouds);
				} catch (InterruptedException e) {
					// ok
				}
			}
		}, "CITS-CloudLoader");
		cloudLoader.setDaemon(true);
		cloudLoader.start();
	}

	@Override
	public synchronized void draw(Canvas c) {
		if (clouds != null) {
			int cloudCount = 0;
			// Example: 8 clouds with cloudAmount 0.5 give 4, so only the first four are moved,
			// drawn and reset. The check follows the increment, so one cloud is still processed
			// when the product truncates to 0.
			int cloudCountMax = (int) (clouds.size()*cloudAmount);
			// Recomputed from the canvas each frame, so band preference changes apply to the next
			// frame.
			int starty = Math.max(10, (int) Math.floor(c.getHeight() * miny));
			int endy = Math.max(10, (int) Math.floor(c.getHeight() * maxy));
			int diffy = endy - starty;
			for (final CloudData data : clouds) {
				// calculate new x, but not when stopped
				if (!cloudsStopped) {
					// Example with speedscale 2: speed 3 gives ceil(1.5) = 2 px and speed 1 gives
					// ceil(0.5) = 1 px.
					int diff = (int) Math.ceil(((float) data.getSpeed() / speedscale));
					int max = Math.max(1, diff);
					data.setX(data.getX() + max);
				}

				// draw cloud
				if(data.getX() + data.getWidth(cloudSize) > 0 && data.getX() < c.getWidth()) {
					final Bitmap cloud = data.getCloud();
					int cloudHeight = data.getHeight(cloudSize);
					boolean outside = false;
					// A y outside the current band is replaced. This includes -1, since starty is
					// at least 10, so a cloud too tall for the band is rechecked on every visible
					// frame.
					outside = outside || data.getY() < starty;
					outside = outside || data.getY() > endy;
					outside = outside || data.getY() + cloudHeight > endy;
					if(outside) {
						int randomArea = diffy - cloudHeight;
						if (randomArea >= 0 && data.getHeight(cloudSize) <= diffy) {
							Random r = new Random();
							int nextY = starty + (randomArea == 0 ? 0 : r.nextInt(randomArea));
							data.setY(nextY);
						} else {
							data.setY(-1);
						}
					}
					// Nothing is painted when the bitmap is missing or recycled, or when no y fits
					// the band.
					if (cloud != null && !cloud.isRecycled() && data.getY() >= 0) {

						// The whole bitmap is scaled into a rectangle of the cloud's size at
						// cloudSize.
						final Rect orig = new Rect(0, 0, cloud.getWidth(), cloud.getHeight());
						final Rect target = new Rect(data.getX(), data.getY(), data.getX() + data.getWidth(cloudSize),
								data.getY() + cloudHeight);
						// Drawing errors are printed and swallowed so they cannot escape into the
						// painting thread's run loop.
						try {
							cloud.prepareToDraw();
							c.drawBitmap(cloud, orig, target, null);
						} catch (Throwable t) {
							// ignore
							t.printStackTrace();
						}
					}

				}

				// reset x and speed
				if (data.getX() > c.getWidth()) {
					// Once past the right edge, the cloud gets a new speed, x and y.
					data.clearCache();
					Random r = new Random();
					int maxWidth = clouds.size() * 3 / 4 * c.getWidth();
					data.setSpeed(r.nextInt(3) + 1);
					int newWidth = r.nextInt(Math.max(10, maxWidth));
					// Keeps the restart fully off screen: a width of 300 and a random value of 120
					// give x -420.
					if (newWidth < data.getWidth(cloudSize)) {
						newWidth += data.getWidth(cloudSize);
					}
					data.setX(-newWidth);
					int randomArea = diffy - data.getHeight(cloudSize);
					if (randomArea >= 0 && data.getHeight(cloudSize) <= diffy) {
						int nextY = starty + (randomArea == 0 ? 0 : r.nextInt(randomArea));
						data.setY(nextY);
					} else {
						data.setY(-1);
					}
				}

				cloudCount++;
				if(cloudCount>=cloudCountMax) {
					break;
				}
			}
		}
		
		// In preview mode, loading text is shown at the top centre while the loader thread is
		// still running.
		if (cloudsInTheSkyEngine.isPreview()) {
			TextPaint textPaint = new TextPaint();
			textPaint.setAntiAlias(true);
			textPaint.setColor(Color.argb(220, 220, 20, 20));
			textPaint.setShadowLayer(1f, 1f, 1f, Color.WHITE);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setTextSize(c.getWidth() / 20);

			if (cloudLoader != null && cloudLoader.isAlive()) {
				String txt = applicationContext.getString(R.string.settings_cits_latAndLon_loading);
				c.drawText(txt, c.getWidth() / 2, c.getHeight() / 10, textPaint);
			}
		}
	}

	/**
	 * Modes 0 to 2 and unknown values halve cloud steps, and modes 3 and 4 use full steps;
	 * CloudsInTheSkyPainter maps the same preference to a frame rate.
	 */
	private void setSpeedMode(int speedmode) {
		switch (speedmode) {
		case 0:
			speedscale = 2;
			break;
		case 1:
			speedscale = 2;
			break;
		case 2:
			speedscale = 2;
			break;
		case 3:
			speedscale = 1;
			break;
		case 4:
			speedscale = 1;
			break;
		default:
			speedscale = 2;
			break;
		}
	}

	/**
	 * The shift is worked out here, in the order the offsets come, and applied on a short-lived
	 * daemon thread that holds this painter's lock, as draw does. Moving the offset from 0 to -240
	 * subtracts 240 from every cloud's x.
	 */
	@Override
	public void changeOffset(final int xPixelOffset, final float xOffset, final float xOffsetStep) {
		final int shift = lastXPixelOffset - xPixelOffset;
		lastXPixelOffset = xPixelOffset;
		final Thread moveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// move everything
				synchronized (CloudPainter.this) {
					if (clouds != null) {
						for (CloudData c : clouds) {
							c.setX(c.getX() - shift);
						}
					}
				}
			}
		});
		moveThread.setDaemon(true);
		moveThread.start();
	}

	@Override
	public void screenTouched(MotionEvent event) {
		// ignore touch
	}

	/**
	 * A null key reloads every setting. Values are stored as strings and parsed; a parse failure
	 * keeps the previous value.
	 */
	@Override
	public void preferenceChanged(SharedPreferences prefs, String key) {
		// cloud speed mode
		if (key == null || "cloudspeed".equals(key)) {
			try {
				setSpeedMode(Integer.parseInt(prefs.getString("cloudspeed", "2")));
			} catch (Throwable t) {
				// ignore
			}
		}
		// amount of clouds
		if (key == null || "cloudAmount".equals(key)) {
			try {
				cloudAmount = Double.parseDouble(prefs.getString("cloudAmount", "1"));
			} catch (Throwable t) {
				// ignore
			}
		}
		// relative cloud size
		if (key == null || "cloudSize".equals(key)) {
			try {
				cloudSize = Double.parseDouble(prefs.getString("cloudSize", "1"));
			} catch (Throwable t) {
				// ignore
			}
		}
		// min y position of a cloud
		if (key == null || "cloudMinY".equals(key)) {
			try {
				miny = Double.parseDouble(prefs.getString("cloudMinY", "0"));
			} catch (Throwable t) {
				// ignore
			}
		}
		// max y position of a cloud
		if (key == null || "cloudMaxY".equals(key)) {
			try {
				maxy = Double.parseDouble(prefs.getString("cloudMaxY", "1"));
			} catch (Throwable t) {
				// ignore
			}
		}
	}
}
