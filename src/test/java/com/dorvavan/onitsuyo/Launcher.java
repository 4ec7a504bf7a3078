package com.dorvavan.onitsuyo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import okhttp3.HttpUrl;

/**
 * The start: launches the app as a phone would, with Robolectric as the host, against the stand-in game
 * server (started here unless one already listens), and prints what the splash, the dialogs and the page
 * get. Then it makes the calls of -Dcalls, ";" between them: a method of AndroidJs with its arguments
 * after a space ("mailTo {...}", "initTapjoy true user1"), or a user's action: "click TEXT" on the latest
 * dialog, "pick ACCOUNT" to answer the Google account pick ("pick" alone cancels it), "broadcast ACTION".
 *
 *   mvn -q test -Dtest=Launcher -Dcalls="login;getCurrentUser"
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.out = line -> System.out.println("  " + line);
        HttpUrl url = HttpUrl.get(host.app.getString(R.string.request_url));
        Process server = null;
        if (!listening(url)) {
            server = new ProcessBuilder("java", "stubs/server/GameServer.java", "" + url.port()).redirectErrorStream(true).start();
            BufferedReader lines = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            new Thread(() -> lines.lines().forEach(line -> System.out.println("server: " + line))).start();
            for (int i = 0; i < 300 && !listening(url); i++) {
                Thread.sleep(100);
            }
        }
        try {
            System.out.println("launch");
            host.addMailApp();
            host.launch();
            host.runUntil(() -> host.pageLoaded() || host.latestDialog() != null, 60_000);
            showGameFolder();
            String calls = System.getProperty("calls", "");
            for (String call : calls.isEmpty() ? new String[0] : calls.split(";")) {
                System.out.println("call " + call.trim());
                int logs = ShadowLog.getLogs().size();
                make(host, call.trim());
                host.runUntil(() -> false, 1500);
                for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logs, ShadowLog.getLogs().size())) {
                    if (STAND_IN_LOGS.contains(item.tag)) {
                        System.out.println("  log " + item.tag + ": " + item.msg);
                    }
                }
            }
        } finally {
            if (server != null) {
                server.destroy();
            }
        }
    }

    /** The tags of the ad and review stand-ins, and of AndroidJs's offerwall listener. */
    private static final List<String> STAND_IN_LOGS = List.of("Adjust", "Tapjoy", "ReviewManager", "");

    private static boolean listening(HttpUrl url) {
        try (Socket socket = new Socket(url.host(), url.port())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The first line of each file of the game, to see which version and patches it holds. */
    private static void showGameFolder() throws IOException {
        File[] files = new File(com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst.GAME_ROOT_PATH, "js").listFiles();
        for (File file : files == null ? new File[0] : files) {
            System.out.println("  game file js/" + file.getName() + ": " + Files.readAllLines(file.toPath()).get(0));
        }
    }

    private static void make(Host host, String call) throws Exception {
        String[] words = call.split(" ", 2);
        String rest = words.length > 1 ? words[1] : null;
        switch (words[0]) {
            case "click":
                System.out.println("  clicked: " + host.click(rest));
                return;
            case "pick":
                host.pickAccount(rest);
                return;
            case "broadcast":
                host.app.sendBroadcast(new Intent(rest));
                host.step();
                System.out.println("  WebView paused: " + shadowOf(host.activity.webView).wasOnPauseCalled()
                        + ", resumed: " + shadowOf(host.activity.webView).wasOnResumeCalled());
                return;
        }
        Object js = shadowOf(host.activity.webView).getJavascriptInterface("AndroidJs");
        for (Method method : js.getClass().getMethods()) {
            if (method.getName().equals(words[0])) {
                int count = method.getParameterCount();
                method.invoke(js, count == 0 ? new Object[0] : (Object[]) rest.split(" ", count));
                host.step();
                return;
            }
        }
        System.out.println("  no such call");
    }
}
