/*
 * Makes solid one-colour test images. jpeg fills an ARGB_8888 bitmap and compresses it at quality
 * 95. file writes those bytes under the given name in the app's cache directory, replacing any
 * earlier file of that name.
 */
package com.garlerix.WW2soldiersuit;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.RuntimeEnvironment;

/** Solid pictures for the tests, as JPEG bytes or as a file in the app's cache. */
final class TestPictures {

    static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    static File file(String name, int width, int height, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(jpeg(width, height, color));
        out.close();
        return file;
    }
}
