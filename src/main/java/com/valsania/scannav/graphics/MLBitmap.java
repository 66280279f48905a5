/*
 * Draws its bitmap through the object's matrix, restoring the canvas afterwards; nothing is drawn
 * while the bitmap is null.
 */
package com.valsania.scannav.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class MLBitmap extends MLGraphics {
    private Bitmap bitmap = null;

    @Override
    public void draw(Canvas canvas) {

        if (bitmap != null) {
            canvas.save();
            canvas.concat(getMatrix());
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
            canvas.restore();
        }
    }

}
