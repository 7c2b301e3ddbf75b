/*
 * Holds one cloud sprite's position, speed and cached bitmap. getCloud decodes the raw resource
 * named by identifier on first use or after clearCache, and updates the drawing width and height.
 * Identifiers starting with "scale" are enlarged so their height reaches half the display height.
 * getWidth and getHeight return 400x150 until a bitmap has been decoded, then the decoded size,
 * each multiplied by a zoom factor.
 */
package de.fenvolin.android.lw.cits;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class CloudData {
    private Bitmap cloud;
    private int x;
    private int y;
    private int speed;
    private Context applicationContext;
	private String identifier;
	/**
	 * -1 means no bitmap has been decoded yet.
	 */
	private int height = -1;
	private int width = -1;
	private final int displayHeight;

	public CloudData(Context c, String identifier, int displayHeight) {
        applicationContext = c;
		this.identifier = identifier;
		this.displayHeight = displayHeight;
	}

    public Bitmap getCloud() {
        if(cloud == null || cloud.isRecycled()) {
            try {
                Resources res = applicationContext.getResources();
				// Looks up the resource by name in the raw folder of the fixed package; an
				// identifier of 0 means no such resource and leaves cloud null.
				int imageResourceIdent = res.getIdentifier(identifier, "raw", "de.fenvolin.android.lw.cits");
                if(imageResourceIdent != 0) {
					byte[] byteArrayForBitmap = new byte[16 * 1024];
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Supplies a 16 KB scratch buffer to the decoder.
                    options.inTempStorage = byteArrayForBitmap;
                    cloud = BitmapFactory.decodeResource(res, imageResourceIdent, options);
                }
            } catch (OutOfMemoryError oome) {
                oome.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        if(cloud != null) {
            width = cloud.getWidth();
            height = cloud.getHeight();
			// For example, displayHeight 1920 and a 300x200 bitmap give ratio 200/960, so width
			// becomes 1440 and height 960. Bitmaps already at least half the display height keep
			// their size.
			if (identifier.startsWith("scale") && cloud.getHeight() < (displayHeight / 2)) {
				double ratio = (double) cloud.getHeight() / (displayHeight / 2);
				width = (int) (cloud.getWidth() / ratio);
				height = (int) (cloud.getHeight() / ratio);
			}
        }
        return cloud;
    }

	public String getIdentifier() {
		return identifier;
	}

	/**
	 * After recycling, the next getCloud decodes again; width and height keep their last values
	 * until then.
	 */
	public void clearCache() {
        if(cloud != null) {
            cloud.recycle();
        }
        cloud = null;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

	public void setY(int y) {
        this.y = y;
    }

	/**
	 * The result is truncated to int after scaling.
	 */
	public int getWidth(double zoomFactor) {
        int w;
		if (width == -1) {
			w = 400;
		} else {
			w = width;
		}
    	return (int)(w * zoomFactor);
    }

	public int getHeight(double zoomFactor) {
        int h;
		if (height == -1) {
            h = 150;
        } else {
            h = height;
        }
    	return (int)(h * zoomFactor);
    }
}
