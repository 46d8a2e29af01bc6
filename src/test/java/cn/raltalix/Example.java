/*
 * Runs the whole flow against endpoints named by the system properties stsurl, bucket, callbackurl
 * and endpointurl, and prints results instead of asserting them. It uploads each comma-separated
 * path in files and waits for one JS event per upload. It then downloads each file back into
 * Downloads under its file name, and finally compresses each path in pictures using limitSize.
 */
package cn.raltalix;

import android.os.Environment;

import cn.raltalix.alioss.*;
import cn.raltalix.compress.*;

import com.facebook.react.bridge.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.*;

/** The start (README.md): plays the app, on Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Starts at zero permits; each event emitted to JS releases one, so the wait below counts
        // finished uploads.
        Semaphore events = new Semaphore(0);
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication(), (name, data) -> {
            System.out.println("event " + name + ": " + data);
            events.release();
        });
        OSSModule oss = (OSSModule) new OSSPackage().createNativeModules(context).get(0);
        WritableMap map = Arguments.createMap();
        for (String key : new String[]{"stsurl", "bucket", "callbackurl", "endpointurl"}) {
            map.putString(key, System.getProperty(key));
        }
        oss.initOSSConfig(map);
        String[] files = System.getProperty("files").split(",");
        for (String path : files) {
            map.putString("filename", new File(path).getName());
            map.putString("path", path);
            oss.uploadFile(map);
        }
        // Waits up to 20 seconds for one event per file, then goes on either way.
        events.tryAcquire(files.length, 20, TimeUnit.SECONDS);
        for (String path : files) {
            File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    new File(path).getName());
            map.putString("filename", saved.getName());
            oss.downloadFile(map);
            // Downloads finish on another thread, so this polls every 100 ms, at most 200 times
            // (20 seconds), until the saved file reaches the source's length.
            for (int i = 0; i < 200 && saved.length() < new File(path).length(); i++) {
                Thread.sleep(100);
            }
            System.out.println("downloaded " + saved + ": " + saved.length() + " bytes");
        }
        for (String path : System.getProperty("pictures").split(",")) {
            // A missing limitSize property makes Integer.getInteger return null, which throws on
            // unboxing.
            System.out.println("settled " + CompressModuleTest.compress(new File(path), Integer.getInteger("limitSize")));
        }
    }
}
