package com.prisalio.rn;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A logo image cut into a grid of tiles, each drawn on its own by an RNImageView.
 */
public class RNBitmap {
    private Bitmap bitmap;
    private int tileWidth;
    private int tileHeight;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect src = new Rect();

    public void fromResource(Resources resources, int id, int columns, int rows) {
        bitmap = BitmapFactory.decodeResource(resources, id);
        tileWidth = bitmap.getWidth() / columns;
        tileHeight = bitmap.getHeight() / rows;
    }

    /**
     * Draws tile (x, y) of the grid into dst.
     */
    public void drawTile(Canvas canvas, int x, int y, Rect dst) {
        src.set(x * tileWidth, y * tileHeight, (x + 1) * tileWidth, (y + 1) * tileHeight);
        canvas.drawBitmap(bitmap, src, dst, paint);
    }
}
