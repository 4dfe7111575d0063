/*
 * Scales a bitmap to a target width and height, cropping the source evenly on the long side so
 * that its aspect ratio matches the target, and returns null when the inputs are invalid or the
 * new bitmap cannot be allocated.
 */
package com.dratazo.common.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtil {

    public static Bitmap centerCrop(Bitmap bitmap, int dWidth, int dHeight) {
        if (bitmap != null && dWidth > 0 && dHeight > 0) {
            float rImage = (float) dHeight / dWidth;
            float rBitmap = (float) bitmap.getHeight() / bitmap.getWidth();
            Bitmap bm = null;
            // Example of a tall source: a 400x800 source and a 200x200 target give rImage 1 and
            // rBitmap 2, so newHeight is 400, yOffset is 200 and scale is 0.5, which yields
            // 200x200.
            if (rBitmap > rImage) { // 高比较长，剪高
                int newHeight = (int) (rImage * bitmap.getWidth());
                int yOffset = (bitmap.getHeight() - newHeight) / 2;

                Matrix matrix = new Matrix();
                float scale = (float) dWidth / bitmap.getWidth();
                matrix.setScale(scale , scale);

                bm = safeCreateBitmap(bitmap, 0, yOffset, bitmap.getWidth(), newHeight, matrix, false);
            } else { // 高比较短，宽比较长，裁剪长
                // Example of a wide source: a 800x400 source and a 200x200 target give newWidth
                // 400, xOffset 200 and scale 200/400 = 0.5, which yields 200x200.
                int newWidth = (int) (((float) bitmap.getHeight()) / rImage);
                int xOffset = (bitmap.getWidth() - newWidth) / 2;

                Matrix matrix = new Matrix();
                float scale = (float) dWidth / newWidth;
                matrix.setScale(scale , scale);

                bm = safeCreateBitmap(bitmap, xOffset, 0, newWidth, bitmap.getHeight(), matrix, false);
            }
            return bm;
        }
        return null;
    }

    /**
     * Turns an OutOfMemoryError from createBitmap into a null result, so centerCrop can return
     * null even when its inputs are valid.
     */
    private static Bitmap safeCreateBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(source, x, y, width, height, m, filter);
        } catch (OutOfMemoryError e) {
        }
        return bitmap;
    }
}
