/*
 * Exposes a JavaScript method that rescales an image to 1080 pixels wide and re-encodes it as JPEG
 * under a kilobyte limit. It resolves a promise with the new file's path, dimensions, MIME type
 * and byte size. compress has _compress write a new file in the app's external Pictures directory,
 * then reads that file's bounds through validateImage to fill the response. Failures reject the
 * promise directly.
 */
package cn.raltalix.compress;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class CompressModule extends ReactContextBaseJavaModule {
    private DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;
    private ReactApplicationContext reactContext;
    private static CompressModule sModule = null;
    private ResultCollector resultCollector = new ResultCollector();

    CompressModule(ReactApplicationContext context) {
        super(context);
        this.onCreate(context);
    }

    public void onCreate(ReactApplicationContext context) {
        reactContext = context;
    }

    /**
     * Decodes only the header, so no pixels are loaded; a null MIME type or a zero width or height
     * means the file is not a readable image, and an exception is thrown.
     */
    private BitmapFactory.Options validateImage(String path) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;

        BitmapFactory.decodeFile(path, options);

        // validate image
        if (options.outMimeType == null || options.outWidth == 0 || options.outHeight == 0) {
            throw new Exception("Invalid image selected");
        }

        return options;
    }

    @ReactMethod
    public void compress(final ReadableMap options, final Promise promise) {
        // resultCollector gets this promise before work starts, and only success goes through it.
        resultCollector.setup(promise, false);
        try {
            String path = options.getString("path");
            int limitSize = options.getInt("limitSize");
            File tmpFile = this._compress(path, limitSize);
            Uri uri = Uri.fromFile(tmpFile);
            String pathCompress = tmpFile.getPath();
            BitmapFactory.Options fileOptions = this.validateImage(pathCompress);
            long modificationDate = new File(pathCompress).lastModified();

            WritableMap response = new WritableNativeMap();

            response.putString("path", "file://" + pathCompress);
            response.putInt("width", fileOptions.outWidth);
            response.putInt("height", fileOptions.outHeight);
            response.putString("mime", fileOptions.outMimeType);
            response.putInt("size", (int) new File(pathCompress).length());

            resultCollector.notifySuccess(response);
        } catch (IOException e) {
            promise.reject(e);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }
    @Override
    public String getName() {
        return "CompressHelper";
    }
    private File _compress(String uri, int limitSize) throws IOException {
        Bitmap sourceBitmap = BitmapFactory.decodeFile(uri.replace("file://", ""));
        int targetWidth = 1080;
        // Height keeps the aspect ratio at a fixed 1080 width, so smaller images are enlarged too;
        // for example, 4000x3000 gives 1080 / 1.333 = 810.
        int targetHeight = (int) ( targetWidth / ( (float) sourceBitmap.getWidth() / sourceBitmap.getHeight() ));
        Bitmap targetBitmap = Bitmap.createScaledBitmap(sourceBitmap, targetWidth, targetHeight, true);
        // limitSize is in kilobytes, so 200 gives 204800 bytes.
        int maxFileSize = limitSize * 1024;
        File directory = this.reactContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!directory.exists()) {
            Log.d("image-crop-picker", "Pictures Directory is not existing. Will create this directory.");
            directory.mkdirs();
        }
        File targetFile = new File(directory, UUID.randomUUID() + ".jpg");
        // getByteCount is the uncompressed pixel memory, not the JPEG size, so this shortcut
        // writes quality 100 only when even the raw pixels fit; 1080x810 at 4 bytes per pixel is
        // 3499200 bytes.
        if (targetBitmap.getByteCount() < maxFileSize) {
            OutputStream outStream = new BufferedOutputStream(new FileOutputStream(targetFile));
            try {
                targetBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                outStream.flush();
            } finally {
                outStream.close();
            }
            sourceBitmap.recycle();
            return targetFile;
        }
        // binary search for a JPEG quality that lands between 90% and 100% of the size limit
        float maxQuality = 1.0f;
        float minQuality = 0.0f;
        float quality = 0.0f;
        // Each pass halves the quality range. Take a 204800-byte limit, where 90% is 184320.
        // Quality 0.5 yields 300000 bytes, so maxQuality drops to 0.5. Quality 0.25 yields 150000,
        // so minQuality rises and the loop continues. Quality 0.375 yields 190000, which is within
        // range, so minQuality becomes 0.375 and the loop stops.
        for (int i = 0; i < 10; i++) {
            quality = ((maxQuality + minQuality) / 2);
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            targetBitmap.compress(Bitmap.CompressFormat.JPEG, (int)(quality * 100), outstr);
            byte[] byteArray = outstr.toByteArray();
            int sizeOfCompressedImage = byteArray.length;
            if (sizeOfCompressedImage < (maxFileSize * 0.9)) {
                minQuality = quality;
                continue;
            }
            if (sizeOfCompressedImage <= maxFileSize) {
                minQuality = quality;
                break;
            }
            maxQuality = quality;
        }
        OutputStream outStream = new BufferedOutputStream(new FileOutputStream(targetFile));
        try {
            // minQuality is the highest quality seen to fit under the limit (0.375 is written as
            // 37); if nothing fit in ten passes it stays 0, and the file is written at quality 0
            // whatever its size.
            targetBitmap.compress(Bitmap.CompressFormat.JPEG, (int)(minQuality * 100), outStream);
            outStream.flush();
        } finally {
            outStream.close();
        }
        sourceBitmap.recycle();
        return targetFile;
    }
}
