/*
 * Draws a user-chosen picture as the background, cropped from its centre to the canvas aspect
 * ratio. preferenceChanged reads the "backgroundimage" setting and turns it into a URI through
 * setBackgroundImage. refresh later decodes that URI and paints it. refresh returns true only when
 * a bitmap was actually drawn, so the caller can fall back to something else.
 */
package de.fenvolin.android.lw.cits;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BGImage{
	private Uri bgResUri;
	private final Context applicationContext;

	public BGImage(Context context) {
		applicationContext = context;
	}

	public void preferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A null key reloads everything; otherwise only keys starting with "backgroundimage"
		// matter.
		if (key == null || key.startsWith("backgroundimage")) {
			int bgimgid = 0;
			String bgimgpath = null;
			try {
				// The same key is read both as an int and as a string; the read whose type does
				// not match throws and is swallowed, leaving its default.
				bgimgid = sharedPreferences.getInt("backgroundimage", 0);
			} catch (Throwable t) {
			}
			try {
				bgimgpath = sharedPreferences.getString("backgroundimage", "");
			} catch (Throwable t) {
			}
			boolean refreshbg = key != null;
			try {
				setBackgroundImage(bgimgid, bgimgpath, refreshbg);
			} catch (Throwable t) {
			}
		}
	}

	public void setBackgroundImage(int id, String resPath, boolean refresh) {
		try {
			// A non-empty file path takes precedence over a media id; an id of zero or less with
			// no path clears the image.
			if(resPath != null && resPath.length() > 0) {
				bgResUri = Uri.fromFile(new File(resPath));
			} else if(id > 0) {
				// The id is appended to the external thumbnails content URI.
				bgResUri = Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "" + id);
			} else {
				bgResUri = null;
			}
		} catch(Throwable t) {
			bgResUri = null;
		}
	}

	public boolean refresh(Canvas canvas) {
		Bitmap im = null;
		if(bgResUri != null) {
			// On out of memory the stream is reopened and decoded at half resolution via
			// inSampleSize 2.
			BitmapFactory.Options options = new BitmapFactory.Options();
			try (InputStream is = applicationContext.getContentResolver().openInputStream(bgResUri)) {
				im = BitmapFactory.decodeStream(is, null, options);
			} catch(IOException e) {

			} catch(OutOfMemoryError oome){
				options.inSampleSize = 2;
				try (InputStream is = applicationContext.getContentResolver().openInputStream(bgResUri)) {
					im = BitmapFactory.decodeStream(is, null, options);
				} catch(IOException e) {
				} catch(OutOfMemoryError oome2){
					oome2.printStackTrace();
				}
			}
		}
		Rect r = canvas.getClipBounds();
		Paint ditherPaint = new Paint();
		ditherPaint.setAntiAlias(true);
		ditherPaint.setDither(true);
		ditherPaint.setFilterBitmap(true);
		if(im != null) {
			try {
				int imx = im.getWidth();
				int imy = im.getHeight();
				int w = r.width();
				int h = r.height();
				// Crops the largest centred region with the canvas aspect ratio. For example, a
				// 1080x1920 canvas gives ratio 0.5625, and a 1000x1000 image gives h=1000, w=562,
				// newx=219, newy=0.
				float ratio = (float) w / h;
				h = imy;
				w = (int) (h * ratio);
				if (w > imx) {
					w = imx;
					h = (int) (w / ratio);
				}

				int newx = imx / 2 - w / 2;
				int newy = imy / 2 - h / 2;
				im.prepareToDraw();
				canvas.drawBitmap(im, new Rect(newx, newy, newx + w, newy + h), r, ditherPaint);
				// The bitmap is recycled after each draw, so every refresh decodes the source
				// again.
				im.recycle();
				return true;
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return false;
	}


}
