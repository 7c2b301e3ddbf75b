/*
 * Contract for a drawable layer: start and stop it, pass it preference changes, scroll offsets and
 * touch events, draw it on a Canvas, and release it with cleanup.
 */
package de.fenvolin.android.lw.cits;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.view.MotionEvent;

public interface Paintable {

    public void start();
    public void stop();
    public void preferenceChanged(SharedPreferences sharedPreferences,String key);
    public void changeOffset(int xPixelOffset,float xOffset,float xOffsetStep);
    public void draw(Canvas canvas);
    public void cleanup();
    public void screenTouched(MotionEvent event);

}
