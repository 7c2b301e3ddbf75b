/*
 * Full-screen editor for a vertical band stored as fractions of view height under cloudMinY and
 * cloudMaxY in the "cloudsInTheSky" preferences. Each redraw paints the background and silhouette
 * painters, then the green band with arrow handles, then a hint text. A touch that lands in a 96
 * px grab zone inside the top or bottom edge picks that edge. Later MOVE and UP events pass
 * through updatePosition, which clamps the edge, commits both values and invalidates the view.
 * Holding a finger still for over 1500 ms resets the band to the full height.
 */
package de.fenvolin.android.lw.cits;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class SetCloudAreaActivity extends Activity {

    private BackgroundPainter backgroundPainter;
    private View backgroundView;

    private SharedPreferences sharedPreferences;

    /**
     * Fractions of view height, where 0 is the top and 1 the bottom; the defaults cover the full
     * height and remain if parsing fails.
     */
    private double miny = 0;
    private double maxy = 1;

    /* 0 = no drag, 1 = drag upper line, 2 = drag lower line*/
    private int dragArea = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        backgroundPainter = new BackgroundPainter(this);
        final SilhouettePainter silhouettePainter = new SilhouettePainter(this);
        sharedPreferences =getSharedPreferences("cloudsInTheSky", Context.MODE_PRIVATE);

        // Any Throwable from parsing is swallowed, so bad stored text keeps the default.
        try {
            miny = Double.parseDouble(sharedPreferences.getString("cloudMinY", "0"));
        } catch (Throwable tr) {
        }
        try {
            maxy = Double.parseDouble(sharedPreferences.getString("cloudMaxY", "1"));
        } catch (Throwable tr) {
        }


        backgroundPainter.preferenceChanged(sharedPreferences, null);
        silhouettePainter.preferenceChanged(sharedPreferences, null);

        backgroundPainter.start();
        silhouettePainter.start();

        // Layers are drawn in order, each over the last: background, silhouette, band, then hint
        // text.
        backgroundView = new View(this) {

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);

                backgroundPainter.draw(canvas);
                silhouettePainter.draw(canvas);

                paintDragArea(canvas);

                final TextPaint textPaint = new TextPaint();
                textPaint.setAntiAlias(true);
                textPaint.setColor(Color.argb(220, 130, 20, 20));
                textPaint.setShadowLayer(2, 1, 1, Color.WHITE);
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                textPaint.setTextAlign(Paint.Align.CENTER);
                // Text size is one twentieth of the width, e.g. 24 px on a 480 px canvas.
                textPaint.setTextSize(canvas.getWidth() / 20);

                String txt = SetCloudAreaActivity.this.getString(R.string.settings_cits_movementArea_hint);

                final StaticLayout staticLayout = new StaticLayout(txt, textPaint, canvas.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1f, 1f, true);

                // Moves the origin to the horizontal centre for the centre-aligned text, with the
                // text's bottom 100 px above the canvas bottom.
                canvas.translate(canvas.getWidth()/2,canvas.getHeight()-100-staticLayout.getHeight());
                staticLayout.draw(canvas);
            }
        };


        setContentView(backgroundView);

        backgroundView.setOnTouchListener(new View.OnTouchListener() {

            // oldy is the y of the previous event, or null when no gesture is active; eventStart
            // is the time of the last down or edge move.
            private Integer oldy = null;
            private long eventStart = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    // Uses the same edge formulas as paintDragArea so the grab zones line up with
                    // the drawn band.
                    final int upperRect = (int) Math.floor(view.getHeight() * miny) + 1;
                    final int lowerRect = (int) Math.floor(view.getHeight() * maxy) - 2;

                    oldy = (int) motionEvent.getY();

                    // Example: height 800 and miny 0.25 give upperRect 201, so the upper zone
                    // spans y 202 to 298. The upper zone is tested first and wins where the zones
                    // overlap.
                    final Rect up = new Rect(2, upperRect + 1, view.getWidth() - 2, upperRect + 1 + 96);
                    final Rect down = new Rect(2, lowerRect - 1 - 96, view.getWidth() - 2, lowerRect - 1);
                    if (up.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                        dragArea = 1;
                    } else if (down.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                        dragArea = 2;
                    } else {
                        dragArea = 0;
                    }

                    eventStart = System.currentTimeMillis();

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {

                    if ((oldy != null) && (dragArea != 0)) {
                        updatePosition(oldy, motionEvent.getX(), motionEvent.getY());
                        eventStart = System.currentTimeMillis();
                    }
                    oldy = null;
                    dragArea = 0;

                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {

                    if (oldy != null) {
                        // Moving less than 2 px since the previous event counts as holding still.
                        // The reset ignores dragArea, so holding anywhere triggers it.
                        if (Math.abs(oldy-motionEvent.getY()) < 2) {
                            // holding still for a while resets the area
                            if (eventStart > 0) {
                                if (System.currentTimeMillis() - eventStart > 1500) {
                                    miny = 0;
                                    maxy = 1;
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("cloudMinY", String.valueOf(miny));
                                    editor.putString("cloudMaxY", String.valueOf(maxy));
                                    editor.commit();
                                    backgroundView.invalidate();
                                }
                            }
                        } else {
                            updatePosition(oldy, motionEvent.getX(), motionEvent.getY());
                            eventStart  = System.currentTimeMillis();
                        }
                    }
                    // Updated on every MOVE, so each step is measured from the previous event
                    // rather than from the gesture start.
                    oldy = (int) motionEvent.getY();
                }

                return true;

            }
        });


    }

    /**
     * The band is inset 1 px at the sides. Each chevron spans 20 to 80 px inside its edge with the
     * apex nearer the edge, so the upper one points up and the lower one down.
     */
    private void paintDragArea(Canvas canvas) {
        Paint fill = new Paint();
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(Color.argb(75, 0, 200, 0));

        Paint stroke = new Paint();
        stroke.setColor(Color.argb(255, 0, 200, 0));
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(1);

        final int upperRect = (int) Math.floor(canvas.getHeight() * miny)+1;
        final int lowerRect = (int) Math.floor(canvas.getHeight() * maxy)-2;

        final Rect r = new Rect(1, upperRect, canvas.getWidth() - 1, lowerRect);

        canvas.drawRect(r, fill);
        canvas.drawRect(r, stroke);

        fill.setColor(Color.argb(70, 0, 0, 0));
        stroke.setColor(Color.argb(150, 0, 0, 0));
        stroke.setAntiAlias(true);
        Path path = new Path();

        int x = canvas.getWidth()/2;
        path.moveTo(x,upperRect +20);
        path.lineTo(x+40,upperRect +80);
        path.lineTo(x+20,upperRect +80);
        path.lineTo(x,upperRect +50);
        path.lineTo(x-20, upperRect +80);
        path.lineTo(x-40, upperRect +80);
        path.lineTo(x, upperRect +20);

        canvas.drawPath(path,fill);
        canvas.drawPath(path,stroke);

        Path path2 = new Path();
        path2.moveTo(x,lowerRect -20);
        path2.lineTo(x+40,lowerRect -80);
        path2.lineTo(x+20,lowerRect -80);
        path2.lineTo(x,lowerRect -50);
        path2.lineTo(x-20, lowerRect -80);
        path2.lineTo(x-40, lowerRect -80);
        path2.lineTo(x, lowerRect -20);

        canvas.drawPath(path2,fill);
        canvas.drawPath(path2,stroke);

    }

    /**
     * Shifts the dragged edge by the finger's step, keeping the finger's offset from the edge.
     * Clamps run in order and later ones win. Example: height 800, edges at 200 and 400, oldy 250,
     * y 330 gives 280; since 380 > 300 it clamps to 200, so the upper edge stays at least 200 px
     * above the lower one.
     */
    private void updatePosition(Integer oldy, float x, float y) {
        int height = backgroundView.getHeight();

        int lastminy = (int) (miny * height);
        int lastmaxy = (int) (maxy * height);

        if (dragArea == 1) {
            // move upper marker
            float newTarget = y - (oldy - lastminy);
            if (newTarget + 100> lastmaxy-100) {
                newTarget =lastmaxy-200;
            }
            if (newTarget < 0) {
                newTarget =0;
            }
            if (newTarget > (height - 100)) {
                newTarget =height-100;
            }
            miny = newTarget / height;
        } else if (dragArea == 2) {
            // move lower marker
            float newTarget = y + (lastmaxy - oldy);
            // Keeps the lower edge at least 200 px below the upper one, then within 100 px and the
            // full height.
            if (newTarget -100 <lastminy+100) {
                newTarget =lastminy+200;
            }
            if (newTarget < 100) {
                newTarget =100;
            }
            if (newTarget > height) {
                newTarget = height;
            }

            maxy = newTarget / height;
        }
        // With dragArea 0, which MOVE can pass in, neither edge changes, but both values are still
        // committed and the view redrawn.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString("cloudMinY", String.valueOf(miny));
        editor.putString("cloudMaxY", String.valueOf(maxy));
        editor.commit();

        backgroundView.invalidate();
    }
}
