/*
 * Checks the hot-update rules under Robolectric, using the service and model from HotupdateConst
 * and a new MockWebServer for each test as the update server. setUp points the model's request URL
 * at that server and clears version_data. The version tests queue a JSON reply and call the
 * service with mini id 7. They then read either what the listener heard or what the model stored.
 * The crash-report test decodes the posted form, the unzip tests write archives to the cache
 * folder and read what an IUnZipListener recorded, and the last test writes and reads the install
 * state the model keeps through the context.
 */
package com.selreria.sdk.gamesdk;

import static com.dorvavan.onitsuyo.HotupdateJobsTest.zip;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.selreria.sdk.gamesdk.core.utils.AntZipUtil;
import com.selreria.sdk.gamesdk.core.utils.EncodeUtil;
import com.selreria.sdk.gamesdk.core.utils.IUnZipListener;
import com.selreria.sdk.gamesdk.core.utils.ZipFileUtil;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateModel;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateService;
import com.selreria.sdk.gamesdk.module.hotupdate.IHotupdateServiceResponse;
import com.selreria.sdk.gamesdk.module.hotupdate.data.PatchData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The rules the hot update rests on: the server's answers, the crash report, unzipping, and what the
 * model keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class HotupdateRulesTest {
    /**
     * JUnit 4 builds a new test instance for each test method, so every test starts and shuts down
     * its own server on a fresh port.
     */
    final MockWebServer server = new MockWebServer();
    final HotupdateService service = HotupdateConst.getService();
    final HotupdateModel model = HotupdateConst.getModel();
    final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws IOException {
        server.start();
        model.requestUrl = server.url("/").toString();
        // The model comes from a static getter, so version data stored by an earlier test could
        // otherwise satisfy or break this test's assertions.
        model.version_data = null;
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /** What getGameVersion told its listener of the reply (none: no server), null for nothing. */
    String getGameVersion(String reply) throws Exception {
        if (reply != null) {
            server.enqueue(new MockResponse().setBody(reply));
        }
        // A one-element array lets the anonymous listener store its answer, because a captured
        // local must be effectively final.
        final String[] heard = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        service.getGameVersion(7, new IHotupdateServiceResponse() {
            public void onSuccessReponse(JSONObject jsonObject) {
                heard[0] = "success";
                done.countDown();
            }

            public void onErrorCode(int code, String msg) {
                heard[0] = code + " " + msg;
                done.countDown();
            }

            public void onRequestFailure(IOException e) {
                heard[0] = "failure";
                done.countDown();
            }
        });
        if (reply != null) {
            // Checks that the mini id passed to getGameVersion, here 7, reaches the query string
            // of the request the server received.
            assertEquals("/index.php/game/resources/getMiniGameInfo?mini_id=7", server.takeRequest(5, SECONDS).getPath());
        }
        // With no server the failure only comes after the connection attempt fails, so that case
        // waits up to 5000 ms. Otherwise the request has already been seen and 500 ms is enough.
        done.await(reply == null ? 5000 : 500, MILLISECONDS);
        return heard[0];
    }

    @Test
    public void getGameVersionAnswersByCode() throws Exception {
        assertEquals("success", getGameVersion("{\"code\":0,\"msg\":\"\",\"id\":5,\"path\":\"p5\",\"patch\":[{\"id\":51,\"path\":\"p51\"}]}"));
        assertEquals(5, model.version_data.id);
        PatchData patch = model.version_data.patchs.get(0);
        assertEquals(51, patch.id);
        assertEquals("p51", patch.path);
        // Each parsed patch points back to the very object kept as model.version_data.
        assertSame(model.version_data, patch.parent);
        assertEquals("3 closed", getGameVersion("{\"code\":3,\"msg\":\"closed\"}"));
        // A code-0 reply with no msg and an empty patch array is reported as a failure, and the
        // data of id 5 stays in place rather than being replaced by id 6.
        assertEquals("failure", getGameVersion("{\"code\":0,\"id\":6,\"path\":\"p6\",\"patch\":[]}"));
        assertEquals(5, model.version_data.id);
        // Once the server is shut down the request cannot connect, which the listener hears as
        // "failure".
        server.shutdown();
        assertEquals("failure", getGameVersion(null));
    }

    void getGameVersionSync(String reply) throws Exception {
        server.enqueue(new MockResponse().setBody(reply));
        service.getGameVersionSync(7);
        server.takeRequest(5, SECONDS);
        // There is no callback to wait on, so the helper pauses 300 ms after the request arrives
        // before the caller reads the model.
        Thread.sleep(300);
    }

    @Test
    public void getGameVersionSyncTakesOnlyAWholeSuccess() throws Exception {
        getGameVersionSync("{\"code\":3,\"msg\":\"closed\",\"id\":6,\"path\":\"p6\",\"patch\":[]}");
        getGameVersionSync("{\"code\":0,\"msg\":\"\",\"id\":6,\"path\":\"p6\"}");
        // Neither an error code with full fields nor a code-0 reply missing patch leaves any
        // version data behind.
        assertNull(model.version_data);
        getGameVersionSync("{\"code\":0,\"msg\":\"\",\"id\":6,\"path\":\"p6\",\"patch\":[{\"id\":61,\"path\":\"p61\"}]}");
        assertEquals(6, model.version_data.id);
        assertEquals(61, model.version_data.patchs.get(0).id);
    }

    @Test
    public void crashReportCarriesTheGameChannelDeviceAndEachFrame() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"errCode\":0,\"data\":\"ok\"}"));
        model.system_info = "Android 15; test";
        Exception error = new IOException("disk full");
        // Two fixed frames keep the reported message exact regardless of where the test runs.
        error.setStackTrace(new StackTraceElement[] {new StackTraceElement("A", "a", "A.java", 1), new StackTraceElement("B", "b", "B.java", 2)});
        service.reportApkError(error, 7, "google");
        RecordedRequest request = server.takeRequest(5, SECONDS);
        assertEquals("/index.php/channel/api/bugsPost", request.getPath());
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            form.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], "UTF-8"));
        }
        assertEquals("7", form.get("mini_id"));
        assertEquals("google", form.get("channel_id"));
        assertEquals("Android 15; test", form.get("system_info"));
        // The message is the exception's toString followed by each frame as
        // class.method(file:line), each line ended by \r\n. For example, frame A/a/A.java/1 gives
        // "A.a(A.java:1)\r\n".
        assertEquals("java.io.IOException: disk full\r\nA.a(A.java:1)\r\nB.b(B.java:2)\r\n", form.get("msg"));
    }

    /** Records what an unzip reports. */
    static class Unzipped implements IUnZipListener {
        /**
         * Volatile because the unzip can report from another thread while the test polls error and
         * ended.
         */
        volatile String error;
        volatile boolean ended;
        int current;
        int total;

        public void onStartUnZip(File file) { }

        public void onProgressUnZip(int current, int total) {
            this.current = current;
            this.total = total;
        }

        public void onEndUnZip(File file) {
            ended = true;
        }

        public void onUnZipError(String title, String message) {
            error = title + ": " + message;
        }
    }

    File write(byte[] bytes) throws IOException {
        File file = File.createTempFile("test", ".zip", context.getCacheDir());
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void unzipRefusesEntriesThatLeaveTheFolder() throws Exception {
        // The archive has one entry, "../evil.txt", whose path climbs out of the target folder.
        File zip = write(zip("../evil.txt", "x"));
        String folder = context.getFilesDir() + "/game/";
        new File(folder).mkdirs();
        Unzipped unzipped = new Unzipped();
        ZipFileUtil.unZip(zip, folder, unzipped);
        // Polls up to 500 times 10 ms, about 5 s, since ZipFileUtil reports the refusal through
        // onUnZipError rather than by throwing.
        for (int i = 0; i < 500 && unzipped.error == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("Stream error: java.io.IOException: Invalid zip entry: ../evil.txt", unzipped.error);
        try {
            // AntZipUtil refuses the same entry by throwing an IOException instead of calling the
            // listener.
            AntZipUtil.unzip2(zip.getPath(), folder, "UTF-8", unzipped);
            throw new AssertionError("unzipped");
        } catch (IOException e) {
            assertEquals("Invalid zip entry: ../evil.txt", e.getMessage());
        }
        // From filesDir/game/, the entry "../evil.txt" would have landed at filesDir/evil.txt.
        assertFalse(new File(context.getFilesDir(), "evil.txt").exists());
    }

    @Test
    public void realFileNameMakesTheEntrysFolders() {
        String base = context.getFilesDir() + "/game/";
        // The name is split at its last slash: "a/b/c.txt" becomes folder base + "a/b/" and file
        // "c.txt", and that folder is created as a side effect.
        assertEquals(new File(base + "a/b/", "c.txt"), ZipFileUtil.getRealFileName(base, "a/b/c.txt"));
        assertTrue(new File(base, "a/b").isDirectory());
        // A name with no slash resolves to a file directly in the base folder.
        assertEquals(new File(base, "c.txt"), ZipFileUtil.getRealFileName(base, "c.txt"));
    }

    @Test
    public void entryNamesAreReadInTheirCharset() throws Exception {
        File utf8 = write(zip("日本/語.txt", "u"));
        File gbk = write(zip(Charset.forName("GBK"), "中文/名.txt", "g"));
        // getEncode tells the archives apart by the bytes of their entry names, naming the
        // GBK-written one "GBK".
        assertEquals("UTF-8", EncodeUtil.getEncode(utf8.getPath(), true));
        assertEquals("GBK", EncodeUtil.getEncode(gbk.getPath(), true));

        String folder = context.getFilesDir() + "/low/";
        Unzipped unzipped = new Unzipped();
        AntZipUtil.unzip2(gbk.getPath(), folder, "GBK", unzipped);
        // Runs everything posted to the main looper so that any listener calls queued there land
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(unzipped.ended);
        assertEquals(1, unzipped.total);
        // With one entry the final progress report gives current equal to total, 1 of 1.
        assertEquals(unzipped.total, unzipped.current);
        // The GBK name decodes to the same Chinese path, and the file holds the entry's content
        // "g".
        assertEquals("g", new String(Files.readAllBytes(new File(folder, "中文/名.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void modelKeepsTheInstalledVersionAndPatches() {
        // Robolectric gives each test fresh app storage, so the model starts on a first start with
        // version 0 and no patches.
        assertTrue(model.isFirstStart(context));
        model.setFirstStartFlag(context);
        assertFalse(model.isFirstStart(context));
        assertEquals(0, model.getLocalVersion(context));
        model.setLocalVersion(context, 101);
        assertEquals(101, model.getLocalVersion(context));
        assertArrayEquals(new String[0], model.getLocalPatchIds(context));
        model.addLocalPatchID(context, 1011);
        model.addLocalPatchID(context, 1012);
        // Patch ids come back as strings, in the order they were added.
        assertArrayEquals(new String[] {"1011", "1012"}, model.getLocalPatchIds(context));
    }
}
