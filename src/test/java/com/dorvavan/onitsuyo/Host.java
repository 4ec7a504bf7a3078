package com.dorvavan.onitsuyo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.selreria.sdk.gamesdk.core.download.DownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The Android host's part that Robolectric leaves undone, for the tests and the Launcher: it runs
 * DownloadService when the app binds or starts it, gives external storage the machine's free space, idles
 * the main looper until background work has arrived, and launches the activity again when the app
 * restarts it; the device has an Android ID. What reaches the page, the dialogs, toasts and started
 * activities go to out.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final DownloadService service;
    final List<String> loadedUrls = new ArrayList<>();
    final List<IntentForResult> startedActivities = new ArrayList<>();
    GameCanvansActivity activity;
    Consumer<String> out = line -> { };
    private ActivityController<GameCanvansActivity> controller;
    private final List<Dialog> seenDialogs = new ArrayList<>();
    private String lastUrl;
    private int toasts;
    private int startId;

    Host() {
        Intent intent = new Intent(app, DownloadService.class);
        service = Robolectric.buildService(DownloadService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(intent));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        File disk = new File(".").getAbsoluteFile();
        setSpace(disk.getTotalSpace(), disk.getUsableSpace());
    }

    void setSpace(long total, long available) {
        int block = ShadowStatFs.BLOCK_SIZE;
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) (total / block), (int) (available / block), (int) (available / block));
    }

    /** Installs a mail app, which answers mailto: links. */
    void addMailApp() {
        ComponentName mailApp = new ComponentName("mail.app", "mail.app.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, filter);
    }

    /** Launches the app as its launcher icon does. */
    GameCanvansActivity launch() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private GameCanvansActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(GameCanvansActivity.class, intent).create();
        activity = controller.get();
        watch(activity.msgTxt);
        watch(activity.progressTxt);
        controller.start().postCreate(null).resume().visible();
        step();
        return activity;
    }

    private void watch(TextView splashText) {
        if (splashText.length() > 0) {
            out.accept("splash: " + splashText.getText());
        }
        splashText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    out.accept("splash: " + s);
                }
            }
        });
    }

    /** Runs the app until done holds or timeoutMillis pass; tells which. */
    boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    boolean pageLoaded() {
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        return url != null && url.startsWith("file:");
    }

    Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Runs what is due on the main looper, and does the host's part for what it asked. */
    void step() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        do {
            seeUrl();
            while (!looper.isIdle()) {
                looper.runOneTask();
                seeUrl();
            }
            startServices();
            startActivities();
            report();
        } while (!looper.isIdle());
    }

    /** The page gets each loadUrl; the WebView keeps only the last, a new String each time. */
    private void seeUrl() {
        String url = activity == null ? null : shadowOf(activity.webView).getLastLoadedUrl();
        if (url != null && url != lastUrl) {
            lastUrl = url;
            loadedUrls.add(url);
            out.accept("page: " + url);
        }
    }

    /**
     * Robolectric records the caller's Intent itself, not a copy, so an Intent started twice before it is
     * delivered shows only its last extras: it is delivered once, as it is now.
     */
    private void startServices() {
        List<Intent> starts = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            starts.remove(intent);
            starts.add(intent);
        }
        for (Intent intent : starts) {
            service.onStartCommand(new Intent(intent), 0, ++startId);
        }
    }

    private void startActivities() {
        for (IntentForResult started; (started = shadowOf(app).getNextStartedActivityForResult()) != null; ) {
            ComponentName component = started.intent.getComponent();
            if (activity.isFinishing() && component != null && component.getClassName().equals(GameCanvansActivity.class.getName())) {
                out.accept("activity restarted");
                controller.pause().stop().destroy();
                launch(started.intent);
            } else {
                startedActivities.add(started);
                out.accept("started activity: " + started.intent.getAction() + " " + started.intent.getDataString()
                        + (started.requestCode >= 0 ? " for result " + started.requestCode : "")
                        + (started.intent.getExtras() == null ? "" : " " + started.intent.getExtras()));
            }
        }
    }

    private void report() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!seenDialogs.contains(dialog) && dialog.isShowing()) {
                seenDialogs.add(dialog);
                out.accept("dialog: " + texts(dialog.getWindow().getDecorView()));
            }
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.accept("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The texts a view shows, " | " between them. */
    static String texts(View view) {
        if (view instanceof TextView) {
            return view.isShown() && ((TextView) view).length() > 0 ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                texts.append(texts.length() > 0 && !text.isEmpty() ? " | " : "").append(text);
            }
        }
        return texts.toString();
    }

    /** Answers the latest Google account pick with that account, or cancels it when id is null. */
    void pickAccount(String id) {
        IntentForResult pick = null;
        for (IntentForResult started : startedActivities) {
            if (GoogleSignIn.ACTION_PICK_ACCOUNT.equals(started.intent.getAction())) {
                pick = started;
            }
        }
        startedActivities.remove(pick);
        Intent data = id == null ? null
                : new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, id).putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "id-token-" + id);
        activity.onActivityResult(pick.requestCode, id == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        step();
    }

    /** Clicks the view of the latest dialog that shows this text. */
    boolean click(String text) {
        View view = find(latestDialog().getWindow().getDecorView(), text);
        boolean clicked = view != null && view.performClick();
        step();
        return clicked;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
