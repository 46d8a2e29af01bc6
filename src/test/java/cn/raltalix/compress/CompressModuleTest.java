/*
 * Calls CompressModule.compress on generated PNGs under Robolectric and inspects whatever settles
 * its promise. A 2000×1500 picture under a tight limit must become a 1080-wide JPEG within the
 * limit, with its reported size equal to its file length. A loose limit must give exactly the
 * bytes of a 1080×810 JPEG at quality 100, and a non-image must be rejected.
 */
package cn.raltalix.compress;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.react.bridge.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.util.Random;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CompressModuleTest {
    @Test
    public void tightLimitScalesTo1080WideJpegUnderTheLimit() throws Exception {
        ReadableMap result = (ReadableMap) compress(picture(2000, 1500), 100);
        assertEquals(1080, result.getInt("width"));
        // Width 1080 keeps the 4:3 ratio: 1500 × 1080 / 2000 = 810.
        assertEquals(810, result.getInt("height"));
        assertEquals("image/jpeg", result.getString("mime"));
        // limitSize counts kilobytes: 100 means 102400 bytes.
        assertTrue(result.getInt("size") <= 100 * 1024);
        assertEquals(new File(result.getString("path").replace("file://", "")).length(), result.getInt("size"));
        assertTrue(((ReadableMap) compress(picture(2000, 1500), 40)).getInt("size") <= 40 * 1024);
    }

    @Test
    public void limitAboveTheBitmapSizeKeepsFullQuality() throws Exception {
        File picture = picture(1200, 900);
        ByteArrayOutputStream full = new ByteArrayOutputStream();
        Bitmap.createScaledBitmap(BitmapFactory.decodeFile(picture.getPath()), 1080, 810, true)
                .compress(Bitmap.CompressFormat.JPEG, 100, full);
        assertEquals(full.size(), ((ReadableMap) compress(picture, 4000)).getInt("size"));
    }

    @Test
    public void fileThatIsNoImageIsRejected() throws Exception {
        // pom.xml resolves against the working directory; a rejection leaves the Throwable as the
        // settled value.
        assertTrue(compress(new File("pom.xml"), 100) instanceof Exception);
    }

    /**
     * Reads settled[0] right after compress returns, so this relies on the promise settling on the
     * calling thread; with the null event sink, any emitted event would throw.
     */
    public static Object compress(File picture, int limitSize) {
        Object[] settled = new Object[1];
        WritableMap options = Arguments.createMap();
        options.putString("path", picture.getPath());
        options.putInt("limitSize", limitSize);
        ((CompressModule) new CompressPackage().createNativeModules(new ReactApplicationContext(
                RuntimeEnvironment.getApplication(), null)).get(0)).compress(options, new Promise() {
            public void resolve(Object value) {
                settled[0] = value;
            }

            public void reject(Throwable throwable) {
                settled[0] = throwable;
            }
        });
        return settled[0];
    }

    private static File picture(int width, int height) throws IOException {
        // Seed 1 gives the same pixels every run, and OR with 0xff000000 makes every pixel opaque;
        // random noise keeps the picture hard to compress.
        int[] pixels = new Random(1).ints(width * height).map(pixel -> pixel | 0xff000000).toArray();
        File file = File.createTempFile("picture", ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
