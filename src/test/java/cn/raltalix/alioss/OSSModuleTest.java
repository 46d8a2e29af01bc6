/*
 * Runs OSSModule against an OssServer on a free local port, which serves STS tokens, objects and
 * the upload callback. It checks that a missing local file gives no event. Two real uploads must
 * each emit one OSSModule event with code 200, store their bytes under bucket/key, and trigger a
 * callback with the key filled in. Downloading an absent key must write nothing, and an existing
 * key must land in Downloads.
 */
package cn.raltalix.alioss;

import android.os.Environment;

import com.facebook.react.bridge.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import ossserver.OssServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class OSSModuleTest {
    @Test
    public void onlyWhatExistsIsUploadedOrDownloaded() throws Exception {
        // Port 0 lets the system pick a free port; port() reads back the one bound.
        OssServer server = new OssServer(0);
        String base = "http://127.0.0.1:" + server.port();
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        OSSModule module = (OSSModule) new OSSPackage().createNativeModules(new ReactApplicationContext(
                RuntimeEnvironment.getApplication(), (name, data) -> events.add(name + " " + data))).get(0);
        module.initOSSConfig(map("stsurl", base + "/sts", "bucket", "photos", "callbackurl", base + "/callback",
                "endpointurl", base));

        module.uploadFile(map("filename", "lost.txt", "path", "/no/such/file"));
        module.uploadFile(map("filename", "a.txt", "path", file("first")));
        module.uploadFile(map("filename", "b.txt", "path", file("second")));
        // Compared as sets because the uploads may finish in either order; a timed-out poll gives
        // null, which Set.of rejects with NullPointerException.
        assertEquals(Set.of("OSSModule {code=200, filekey=a.txt}", "OSSModule {code=200, filekey=b.txt}"),
                Set.of(events.poll(20, TimeUnit.SECONDS), events.poll(20, TimeUnit.SECONDS)));
        // The server keys objects by request path, bucket first.
        assertArrayEquals("first".getBytes(), server.objects.get("photos/a.txt"));
        assertEquals(Set.of("filename=a.txt", "filename=b.txt"), new HashSet<>(server.callbackBodies));

        module.downloadFile(map("filename", "lost.txt"));
        module.downloadFile(map("filename", "b.txt"));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Polls up to 200 × 100 ms = 20 seconds for the download to reach a nonzero length.
        for (int i = 0; i < 200 && new File(downloads, "b.txt").length() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals("second", Files.readString(new File(downloads, "b.txt").toPath()));
        assertFalse(new File(downloads, "lost.txt").exists());
        // Neither the failed upload nor either download emitted an event.
        assertTrue(events.isEmpty());
    }

    private static String file(String content) throws Exception {
        return Files.writeString(Files.createTempFile("upload", ".txt"), content).toString();
    }

    /**
     * Reads the arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static WritableMap map(String... keysAndValues) {
        WritableMap map = Arguments.createMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
