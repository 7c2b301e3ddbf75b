/*
 * Shows a full-screen preview of the wallpaper scene in which the user drags the sun and moon to a
 * new place. Each drag step goes to updatePosition, which turns it into x and y ratios from the
 * view centre, clamped to -1.5..1.5. The ratios are applied to the painter's sun-moon object,
 * saved as strings under "sunAndMoonPositionX" and "sunAndMoonPositionY", and the view is redrawn.
 * Holding a finger still for more than 1.5 seconds resets both ratios to 0, the centre. Every
 * redraw first forces fixed manual sun times and a fixed calendar, so the preview does not depend
 * on the clock or location.
 */
package de.fenvolin.android.lw.cits;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SetPositionActivity extends Activity {
	
	/**
	 * Last position as a fraction of half the view size, measured from the centre: 0 is the
	 * centre, -1 and 1 are the edges, and values are limited to ±1.5.
	 */
	private float xratio;
	private float yratio;
	private SharedPreferences sharedPreferences;
	private BackgroundPainter backgroundPainter;
	/**
	 * Fixed moment handed to the painter on every draw, so the preview scene looks the same
	 * whenever it is opened.
	 */
	private Calendar cal = new GregorianCalendar(2010, 11, 14, 12, 0);
	private View backgroundView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// hide activity title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// make it fullscreen
		getWindow().setFlags(
		      WindowManager.LayoutParams.FLAG_FULLSCREEN , 
		      WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		backgroundPainter = new BackgroundPainter(this);
		final SilhouettePainter silhouettePainter = new SilhouettePainter(this);
		// apply current preferences
		sharedPreferences = getSharedPreferences(
				"cloudsInTheSky", Context.MODE_PRIVATE);
		// A null key makes SilhouettePainter read every setting it knows, so both painters hold
		// the stored settings before their first draw.
		backgroundPainter.preferenceChanged(sharedPreferences, null);
		silhouettePainter.preferenceChanged(sharedPreferences, null);
		
		// create background threads 
		backgroundPainter.start();
		silhouettePainter.start();
		
		// create background view
		backgroundView = new View(this) {	
			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				
				// set manual settings
				backgroundPainter.setUseSunsetCalculation(false);
				backgroundPainter.setManualSunrise(8);
				backgroundPainter.setManualSunset(18);
				backgroundPainter.setManuelCalendar(cal);
				backgroundPainter.start();
				
				// draw
				backgroundPainter.draw(canvas);
				silhouettePainter.draw(canvas);
				
				// create text
				TextPaint tp = new TextPaint();
				tp.setAntiAlias(true);
				tp.setColor(Color.argb(220, 130, 20, 20));
				tp.setShadowLayer(2, 1, 1, Color.WHITE);
				tp.setTypeface(Typeface.DEFAULT_BOLD);
				tp.setTextAlign(Paint.Align.CENTER);
				// Text size scales with the canvas, e.g. a 480 px wide canvas gives 24 px text.
				tp.setTextSize(canvas.getWidth() / 20);
				
				String txt = getString(R.string.settings_cits_sunandmoonposition_hint);

				// calculate text box size and draw
				StaticLayout textLayout = new StaticLayout(txt, tp,
						canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 1, true);

				// With centre-aligned paint each line is drawn around x = 0, so the origin is
				// moved to the horizontal middle; the text block then ends 100 px above the bottom
				// of the screen.
				canvas.translate(canvas.getWidth() / 2,
						canvas.getHeight() - 100 - textLayout.getHeight());
				textLayout.draw(canvas);
				
			}
		};
		
		setContentView(backgroundView);
		
		backgroundView.setOnTouchListener(new View.OnTouchListener() {
			// Last touch point seen; it is null between gestures, so a move or lift without a
			// preceding down is ignored.
			private Point oldpoint;
			// Time of the last down or real move; the hold-to-reset timer counts from here.
			private long eventStart = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					oldpoint = new Point((int)event.getX(), (int)event.getY());
					eventStart = System.currentTimeMillis();
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					if(oldpoint != null){
						updatePosition(oldpoint, event.getX(), event.getY());
						eventStart = System.currentTimeMillis();
					}
					oldpoint = null;
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					if(oldpoint != null){
						// reset position after 1.5 seconds if not moved by 2px or more
						if(Math.abs(oldpoint.x - event.getX()) < 2 && Math.abs(oldpoint.y - event.getY()) < 2){
							
							if(eventStart > 0 && System.currentTimeMillis() - eventStart > 1500){
								xratio = 0;
								yratio = 0;
								backgroundPainter.getBgSunMoon().setPosition(xratio, yratio);
								
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("sunAndMoonPositionX", String.valueOf(xratio));
								editor.putString("sunAndMoonPositionY", String.valueOf(yratio));
								editor.commit();
								backgroundView.invalidate();
							}
							
						}else{
							updatePosition(oldpoint, event.getX(), event.getY());
							eventStart = System.currentTimeMillis();
						}
					}
					// The reference point follows every move event, so each updatePosition call
					// gets only the step since the previous event, not the whole drag.
					oldpoint = new Point((int)event.getX(), (int)event.getY());
				}
				return true;
			}
		});
	}
	
	/**
	 * Converts a finger step into a new position: the current ratios give the sun-moon pixel
	 * position, the step moves it, and the result is turned back into ratios. Example with a 480
	 * px wide view at xratio 0: oxpos is 240; a finger moving from x 100 to 160 gives dx -60, newx
	 * 300, and xratio (300-240)/240 = 0.25.
	 */
	private void updatePosition(Point oldpoint, float x, float y) {
		int bw = backgroundView.getWidth();
		int bh = backgroundView.getHeight();
		
		// calculate offsets
		float dx = oldpoint.x - x;
		float dy = oldpoint.y - y;
		
		// calculate current pixel position
		double ox = backgroundPainter.getBgSunMoon().getXratio();
		double oy = backgroundPainter.getBgSunMoon().getYratio();
		int oxpos = (int)(bw/2 + bw*ox/2d);
		int oypos = (int)(bh/2 + bh*oy/2d);

		// calculate new pixel position
		float newx = (oxpos - dx);
		float newy = (oypos - dy);
		
		// calculate new ratio relative to the center, clamped to -1.5..1.5
		if(newx > bw/2){	// right hand side
			xratio = ((newx-(bw/2))/(bw/2));
		}else{				// left side
			xratio = 0-(((bw/2)-newx)/(bw/2));
		}
		if(newy > bh/2){	// down
			yratio = ((newy-(bh/2))/(bh/2));
		}else{				// up
			yratio = 0-(((bh/2)-newy)/(bh/2));
		}
		
		// The clamp lets the sun go up to half a half-width past each edge, e.g. newx 900 on a 480
		// px view would give 2.75 and is cut to 1.5.
		xratio = (xratio < -1.5f) ? -1.5f : xratio;
		xratio = (xratio > 1.5f) ? 1.5f : xratio;
		yratio = (yratio < -1.5f) ? -1.5f : yratio;
		yratio = (yratio > 1.5f) ? 1.5f : yratio;
		backgroundPainter.getBgSunMoon().setPosition(xratio, yratio);
		
		// save new settings
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("sunAndMoonPositionX", String.valueOf(xratio));
		editor.putString("sunAndMoonPositionY", String.valueOf(yratio));
		editor.commit();
		
		backgroundView.invalidate();
	}

	
}
