/*
 * Runs the app's start through Host against a MockWebServer bound to the loopback address on the
 * port of the app's request_url string, so the app reaches it unchanged. Each test fills answers,
 * keyed by request path, with the version info and the zips to serve, and any other path gets a
 * 404. Each test then launches until the page loads or an alert shows. It checks the order of
 * recorded requests, the version and patches the model stores, the files unpacked under
 * GAME_ROOT_PATH, and the lines Host reported into shown.
 */
package com.dorvavan.onitsuyo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateModel;
import com.selreria.sdk.gamesdk.module.hotupdate.OBBUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * The hot update's jobs from the app's start, against a local server at the port of the app's setting.
 */
@RunWith(RobolectricTestRunner.class)
public class HotupdateJobsTest {
    /**
     * INFO is asked first on each start for the server's newest version; BUGS receives crash
     * reports.
     */
    static final String INFO = "/index.php/game/resources/getMiniGameInfo";
    static final String BUGS = "/index.php/channel/api/bugsPost";

    final MockWebServer server = new MockWebServer();
    final Map<String, MockResponse> answers = new HashMap<>();
    /**
     * Synchronized because the dispatcher adds requests from the server's threads while the test
     * reads them.
     */
    final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<>());
    final List<String> shown = new ArrayList<>();
    Host host;

    @Before
    public void setUp() throws IOException {
        host = new Host();
        host.out = shown::add;
        // Crash reports get a success body by default, so the app treats a report as sent.
        answers.put(BUGS, new MockResponse().setBody("{\"errCode\":0,\"data\":\"ok\"}"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // Matching on the encoded path ignores any query string; an unmapped path answers
                // 404, which the download error test relies on.
                MockResponse answer = answers.get(request.getRequestUrl().encodedPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), HttpUrl.get(host.app.getString(R.string.request_url)).port());
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /** The server's newest version, with its patches; each zip is served at /v/ID.zip. */
    void version(int id, int... patches) {
        // For example, version(101, 1011, 1012) gives
        // {"code":0,"msg":"ok","id":101,"path":".../v/101.zip","patch":[{"id":1011,"path":".../v/1011.zip"},{"id":1012,...}]}.
        StringBuilder json = new StringBuilder("{\"code\":0,\"msg\":\"ok\",\"id\":" + id + ",\"path\":\"" + server.url("/v/" + id + ".zip") + "\",\"patch\":[");
        for (int patch : patches) {
            json.append(patch == patches[0] ? "" : ",").append("{\"id\":").append(patch).append(",\"path\":\"").append(server.url("/v/" + patch + ".zip")).append("\"}");
        }
        answers.put(INFO, new MockResponse().setBody(json + "]}"));
    }

    void serve(int id, byte[] zip) {
        // A Buffer body is sent with its Content-Length, which the app needs to size the download;
        // compare the chunked body used for the size error.
        answers.put("/v/" + id + ".zip", new MockResponse().setBody(new Buffer().write(zip)));
    }

    /** A zip of names and their contents. */
    public static byte[] zip(Object... namesAndContents) throws IOException {
        return zip(StandardCharsets.UTF_8, namesAndContents);
    }

    /** A zip whose entry names are written in charset. */
    public static byte[] zip(Charset charset, Object... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, charset)) {
            // Arguments come in name, content pairs; an odd count throws at i + 1.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                Object content = namesAndContents[i + 1];
                // A byte[] is written as it is, and anything else as the UTF-8 bytes of its
                // toString().
                zip.write(content instanceof byte[] ? (byte[]) content : content.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    static String read(String name) throws IOException {
        // Reads a file as the app unpacked it into the game folder.
        return new String(Files.readAllBytes(new File(HotupdateConst.GAME_ROOT_PATH, name).toPath()), StandardCharsets.UTF_8);
    }

    List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (RecordedRequest request : requests) {
            paths.add(request.getRequestUrl().encodedPath());
        }
        return paths;
    }

    void launchUntilPage() {
        host.launch();
        // Passing shown as the message makes a timeout print everything the app showed.
        assertTrue(shown.toString(), host.runUntil(host::pageLoaded, 20_000));
    }

    String launchUntilAlert() {
        host.launch();
        return alert();
    }

    String alert() {
        assertTrue(shown.toString(), host.runUntil(() -> host.latestDialog() != null, 20_000));
        // Gives the dialog's shown texts joined by " | ", such as title | message | button.
        return Host.texts(host.latestDialog().getWindow().getDecorView());
    }

    @Test
    public void firstStartUnzipsTheBundledGameAndRecordsItsVersion() throws IOException {
        // Only the info answer is needed: version 100 matches the bundled game, so no zip is
        // downloaded.
        version(100);
        launchUntilPage();
        HotupdateModel model = HotupdateConst.getModel();
        assertFalse(model.isFirstStart(host.app));
        assertEquals(100, model.getLocalVersion(host.app));
        assertTrue(read("index.html").contains("version 100"));
        // The page is loaded from the game folder with the query the app appends.
        assertEquals("file://" + HotupdateConst.GAME_ROOT_PATH + "index.html?vconsole=true&area=jp",
                shadowOf(host.activity.webView).getLastLoadedUrl());
    }

    @Test
    public void newerVersionThenEachPatchOfItIsDownloadedUnzippedAndRecorded() throws IOException {
        // A seeded 600,000 random bytes do not compress, so the zip stays large enough for
        // progress to show, yet under 1 Mb, hence the "0." total.
        byte[] noise = new byte[600_000];
        new Random(1).nextBytes(noise);
        serve(101, zip("index.html", "version 101", "noise.bin", noise));
        serve(1011, zip("js/a.js", "patch 1011"));
        serve(1012, zip("js/a.js", "patch 1012", "js/b.js", "b 1012"));
        version(101, 1011, 1012);
        launchUntilPage();
        // The full package comes first, then the patches in the order the info lists them.
        assertEquals(List.of(INFO, "/v/101.zip", "/v/1011.zip", "/v/1012.zip"), paths());
        HotupdateModel model = HotupdateConst.getModel();
        assertEquals(101, model.getLocalVersion(host.app));
        assertArrayEquals(new String[] {"1011", "1012"}, model.getLocalPatchIds(host.app));
        assertEquals("version 101", read("index.html"));
        // Patch 1012 is unzipped after 1011 and overwrites js/a.js.
        assertEquals("patch 1012", read("js/a.js"));
        assertTrue(shown.toString(), shown.stream().anyMatch(line -> line.matches("splash: [0-9.]+Mb / 0\\.[0-9]+Mb")));
        assertTrue(shown.contains("splash: ダウンロード中[1012]パッチ..."));
        assertTrue(shadowOf(host.activity.webView).getLastLoadedUrl().endsWith("&area=jp"));
    }

    @Test
    public void secondStartWithNothingNewGoesStraightToThePage() {
        version(100);
        launchUntilPage();
        // Clearing both lists leaves only what the second launch does.
        requests.clear();
        shown.clear();
        launchUntilPage();
        assertEquals(List.of(INFO), paths());
        assertFalse(shown.contains("splash: パッケージを展開しています…"));
    }

    /** Patches are taken in order, once each, and only those of the installed version. */
    @Test
    public void patchesTakenAreTheInstalledVersionsNotYetApplied() throws IOException {
        HotupdateModel model = HotupdateConst.getModel();
        // Prepares the model as if version 101 were installed with patch 1011 already applied.
        model.setFirstStartFlag(host.app);
        model.setLocalVersion(host.app, 101);
        model.addLocalPatchID(host.app, 1011);
        serve(1012, zip("js/b.js", "b 1012"));
        version(101, 1011, 1012);
        launchUntilPage();
        // Patch 1011 is skipped as applied, so only 1012 is fetched.
        assertEquals(List.of(INFO, "/v/1012.zip"), paths());

        // With local version 102, the server's 101 is not newer and its patches belong to another
        // version, so nothing is fetched.
        model.setLocalVersion(host.app, 102);
        requests.clear();
        launchUntilPage();
        assertEquals(List.of(INFO), paths());
    }

    @Test
    public void serverErrorCodeShowsItsAlertAndConfirmingRestarts() {
        // A nonzero code makes the app show the code and the message in its alert.
        answers.put(INFO, new MockResponse().setBody("{\"code\":7,\"msg\":\"maintenance\"}"));
        assertEquals("エラーコード：7 | maintenance | 確認", launchUntilAlert());
        GameCanvansActivity first = host.activity;
        // Confirming finishes this activity, and Host launches a new one for the restart it asks
        // for.
        assertTrue(host.click("確認"));
        assertTrue(first.isFinishing());
        assertTrue(host.activity != first);
        // The error is also posted as a report, whose success shows this toast.
        assertTrue(shown.contains("toast: エラー情報を送信しました"));
    }

    @Test
    public void noServerShowsTheNetworkErrorAlert() throws IOException {
        server.shutdown();
        // With nothing listening on the port, the connection is refused.
        assertTrue(launchUntilAlert().startsWith("ネットワークエラー | java.net.ConnectException"));
    }

    @Test
    public void downloadErrorStatusNoLengthOrTooLittleSpaceShowsTheDownloadError() {
        version(101);
        // No answer is mapped for the zip, so its request gets the dispatcher's 404.
        assertEquals("ダウンロードエラー | [id]101 HTTP 404 | 確認", launchUntilAlert());

        // A chunked body has no Content-Length, so the app cannot learn the package size.
        answers.put("/v/101.zip", new MockResponse().setChunkedBody("PK", 1));
        host.click("確認");
        assertEquals("ダウンロードエラー | [id]101 パッケージのサイズを取得できません | 確認", alert());

        serve(101, new byte[3 << 20]);
        // 3 << 20 bytes needed against 1 << 20 available gives the message's 3Mb and 1Mb.
        host.setSpace(100 << 20, 1 << 20);
        host.click("確認");
        assertEquals("ダウンロードエラー | [id]101 空き容量が足りません。必要な容量：3Mb,残りの容量：1Mb | 確認", alert());
    }

    @Test
    public void failedDownloadShowsItsErrorAndDownloadAndUnzipFailuresPostCrashReports() {
        version(101);
        serve(101, new byte[100_000]);
        // Cutting the connection mid-body fails the download; the next answer is all zeros, so it
        // downloads but does not unzip.
        answers.get("/v/101.zip").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
        assertTrue(launchUntilAlert().startsWith("ダウンロードエラー | [id]101 java.net.ProtocolException"));
        serve(101, new byte[100_000]);
        host.click("確認");
        // Waits for two reports: one from the failed download and one from the failed unzip.
        assertTrue(host.runUntil(() -> reports().size() == 2, 20_000));
        for (String report : reports()) {
            assertTrue(report, report.contains("mini_id=1001") && report.contains("channel_id=google") && report.contains("system_info=Android"));
        }
        assertTrue(reports().get(0).contains("core.download.DownloadService"));
        assertTrue(reports().get(1).contains("core.utils.ZipFileUtil"));
    }

    List<String> reports() {
        List<String> reports = new ArrayList<>();
        // toArray copies under the list's lock, so adds from server threads cannot disturb the
        // loop.
        for (RecordedRequest request : requests.toArray(new RecordedRequest[0])) {
            if (request.getPath().equals(BUGS)) {
                // Clones the body so reading leaves it intact; the body is form-encoded, so
                // decoding also turns '+' back into spaces.
                reports.add(Uri.decode(request.getBody().clone().readUtf8()).replace('+', ' '));
            }
        }
        return reports;
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void withObbTheObbFileIsUnzippedAfterTheBundledGame() throws IOException {
        File obb = new File(OBBUtil.getObbFilePath(host.app));
        // Creates the OBB folder, which need not exist yet.
        obb.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(obb)) {
            out.write(zip("obb.txt", "from the obb"));
        }
        version(100);
        launchUntilPage();
        assertEquals("from the obb", read("obb.txt"));
        assertTrue(read("index.html").contains("version 100"));
        assertEquals(100, HotupdateConst.getModel().getLocalVersion(host.app));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void withObbMissingTheNoObbAlertShows() {
        // Ensures no OBB file is left from earlier runs.
        new File(OBBUtil.getObbFilePath(host.app)).delete();
        assertEquals("warnning | no obb file in " + OBBUtil.getObbFilePath(host.app) + " | 確認", launchUntilAlert());
    }
}
