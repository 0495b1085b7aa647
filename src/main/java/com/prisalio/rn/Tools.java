package com.prisalio.rn;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Tools {
    /**
     * The bitmap as JPEG bytes; it is recycled afterwards when needRecycle is set.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }
}
