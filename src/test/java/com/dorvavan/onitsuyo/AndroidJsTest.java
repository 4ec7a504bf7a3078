/*
 * Starts the game through the hot update harness, takes the registered AndroidJs object from the
 * shadow WebView, and drives each of the page's calls. host.step runs queued work, page() then
 * reads the last javascript: URL sent back to the page, and the Firebase, billing, Adjust, review
 * and Tapjoy stubs are checked through their state or their logs.
 */
package com.dorvavan.onitsuyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The page's calls, made on the AndroidJs that the started app registered, as the page makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidJsTest {
    /**
     * Used for its set-up, launch and host; it is not run as a test here.
     */
    final HotupdateJobsTest game = new HotupdateJobsTest();
    /** Its accounts last for the process: each test picks accounts of its own. */
    final FirebaseAuth auth = FirebaseAuth.getInstance();
    Host host;
    /**
     * Set by start, so it is null in a test until start is called.
     */
    AndroidJs js;

    @Before
    public void setUp() throws Exception {
        // Signs out first, because the shared auth would otherwise keep the previous test's user.
        auth.signOut();
        // Resets the billing stub's offer; the recharge tests set their own offer after this.
        BillingClient.offerForTest();
        game.setUp();
        game.version(100);
        host = game.host;
    }

    @After
    public void tearDown() throws Exception {
        game.tearDown();
    }

    void start() {
        game.launchUntilPage();
        // This name matches getSimpleName of the class that defaultAndroidJSSet returns, so that
        // class must be named AndroidJs.
        js = (AndroidJs) shadowOf(host.activity.webView).getJavascriptInterface("AndroidJs");
    }

    String page() {
        // Runs queued work first, so that any answer the page is due has already been loaded.
        host.step();
        return shadowOf(host.activity.webView).getLastLoadedUrl();
    }

    static String quoted(String function, String json) {
        // JSONObject.quote wraps the JSON in double quotes and escapes the quotes inside it:
        // quoted("f", "{\"a\":1}") gives javascript:f("{\"a\":1}"). Answers sent in single quotes
        // are written out in full instead.
        return "javascript:" + function + "(" + JSONObject.quote(json) + ")";
    }

    static List<String> logs(String tag) {
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            logs.add(item.msg);
        }
        return logs;
    }

    Intent started() {
        host.step();
        // Null when nothing was started; otherwise the intent of the most recent start.
        return host.startedActivities.isEmpty() ? null : host.startedActivities.get(host.startedActivities.size() - 1).intent;
    }

    String login() {
        js.login();
        // Drains the asynchronous sign-in before the uid is read.
        page();
        return auth.getCurrentUser().getUid();
    }

    /** Binds the Google account picked in the account dialog; the pick's request code. */
    int pickGoogle(String account) {
        js.bindAccount();
        host.step();
        assertTrue(host.click("Google"));
        // Taken from the latest started activity, before the account is picked.
        int requestCode = host.startedActivities.get(host.startedActivities.size() - 1).requestCode;
        host.pickAccount(account);
        return requestCode;
    }

    @Test
    public void showToastSaysHello() {
        start();
        js.showToast();
        host.step();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginSignsInAnonymouslyOnce() {
        start();
        String uid = login();
        String response = quoted("loginResponse", "{\"uid\":\"" + uid + "\",\"isAnoymous\":true}");
        assertEquals(response, page());
        // A second login returns the same uid and sends the same answer, so signing in again makes
        // no new anonymous user.
        assertEquals(uid, login());
        assertEquals(response, page());
    }

    @Test
    public void getCurrentUserTellsTheSignedInUser() {
        start();
        js.getCurrentUser();
        // Before any login, the code is the string "-1" together with the message that the page
        // expects.
        assertEquals("javascript:getCurrentUserResponse('{\"code\":\"-1\",\"msg\":\"未登录\"}')", page());
        String uid = login();
        js.getCurrentUser();
        assertEquals("javascript:getCurrentUserResponse('{\"code\":\"0\",\"msg\":\"success\",\"uid\":\"" + uid + "\",\"isAnoymous\":true}')", page());
    }

    @Test
    public void bindAccountLinksThePickedGoogleAccount() {
        start();
        login();
        assertEquals(GameCanvansActivity.RC_SIGN_IN_GOOGLE, pickGoogle("carol"));
        assertEquals(quoted("bindAccountResponse", "{\"code\":0,\"error\":\"\"}"), page());
        List<String> providers = new ArrayList<>();
        for (UserInfo info : auth.getCurrentUser().getProviderData()) {
            providers.add(info.getProviderId());
        }
        // The anonymous user keeps its firebase entry and gains google.com, in that order.
        assertEquals(List.of("firebase", "google.com"), providers);
        js.getCurrentUser();
        assertTrue(page().endsWith("\"isAnoymous\":false}')"));
    }

    @Test
    public void bindingAnAccountAnotherUserHoldsOffersToSwitchToThatUser() {
        // alice's Google account belongs to a separate user made first, so binding that account to
        // the new anonymous user collides.
        FirebaseUser alice = auth.signInWithCredential(GoogleAuthProvider.getCredential("id-token-alice", null)).getResult().getUser();
        auth.signOut();
        start();
        login();
        pickGoogle("alice");
        // Declining closes the dialog without switching users; the second try shows the offer
        // again, with its text and buttons.
        assertTrue(host.click("いいえ"));
        assertNull(host.latestDialog());
        pickGoogle("alice");
        assertEquals(host.app.getString(R.string.login_again) + " | いいえ | はい", Host.texts(host.latestDialog().getWindow().getDecorView()));
        assertTrue(host.click("はい"));
        // Accepting starts a new Google sign-in under the bind request code, and picking alice
        // signs in as that exact user.
        assertEquals(SelreriaFireBaseMgr.RC_BIND_IN_GOOGLE, host.startedActivities.get(host.startedActivities.size() - 1).requestCode);
        host.pickAccount("alice");
        assertSame(alice, auth.getCurrentUser());
        GameCanvansActivity first = host.activity;
        // Confirming the switch restarts the activity.
        assertTrue(host.click("OK"));
        assertNotSame(first, host.activity);
    }

    @Test
    public void cancellingTheAccountDialogTellsThePageButACancelledPickDoesNot() {
        start();
        login();
        js.bindAccount();
        host.step();
        assertTrue(host.click("キャンセル"));
        assertEquals(quoted("bindAccountResponse", "{\"code\":-12,\"error\":\"bind cancel\"}"), page());
        // A cancelled pick sends nothing new: the last URL is still the dialog's -12 answer, and
        // the user stays anonymous.
        pickGoogle(null);
        assertEquals(quoted("bindAccountResponse", "{\"code\":-12,\"error\":\"bind cancel\"}"), page());
        assertTrue(auth.getCurrentUser().isAnonymous());
    }

    @Test
    public void unbindSNSUserUnlinksTheLinkedProviderOnly() {
        start();
        // Counts the URLs sent so far, so that a call which sends no answer can be detected.
        int sent = host.loadedUrls.size();
        js.unbindSNSUser();
        page();
        assertEquals(sent, host.loadedUrls.size());
        login();
        js.unbindSNSUser();
        // An anonymous user whose only provider is firebase gets -4.
        assertEquals(quoted("unbindSNSUserResponse", "{\"code\":\"-4\",\"msg\":\"this is firebase\"}"), page());
        // Once Google is linked, unbinding succeeds and leaves the user anonymous again.
        auth.getCurrentUser().linkWithCredential(GoogleAuthProvider.getCredential("id-token-bob", null));
        js.unbindSNSUser();
        assertEquals(quoted("unbindSNSUserResponse", "{\"code\":\"0\",\"msg\":\"success\"}"), page());
        assertTrue(auth.getCurrentUser().isAnonymous());
    }

    @Test
    public void signOutRestartsAndKeepsTheUser() {
        start();
        String uid = login();
        GameCanvansActivity first = host.activity;
        js.signOut();
        host.step();
        // signOut restarts the activity but keeps the Firebase user.
        assertNotSame(first, host.activity);
        assertEquals(uid, auth.getCurrentUser().getUid());
    }

    @Test
    public void onLogOutAndUnbindAndBindAccountOnlyLog() {
        start();
        String uid = login();
        int sent = host.loadedUrls.size();
        js.onLogOut();
        js.unbindAndBindAccount();
        page();
        // Neither call sends the page an answer; each one only logs, and the unbind call logs the
        // uid.
        assertEquals(sent, host.loadedUrls.size());
        assertTrue(logs("AndroidJs").contains("onLogOut"));
        assertTrue(logs(GameCanvansActivity.TAG).contains("onUnBindAndBindAccount:uid=" + uid));
    }

    @Test
    public void rechargeWithoutProductDetailsShowsSkuError() throws Exception {
        // An empty offer and an offer that lacks the requested product both give the same SKU
        // error dialog; start runs once for each case.
        for (SkuDetails[] offer : new SkuDetails[][] {{}, {new SkuDetails("{\"productId\":\"jewel_610\"}")}}) {
            BillingClient.offerForTest(offer);
            start();
            js.recharge("{\"productID\":\"jewel_120\",\"order\":\"o-1\"}");
            host.step();
            assertEquals("お知らせ | SKU ERROR! Please check google console! | OK", Host.texts(host.latestDialog().getWindow().getDecorView()));
        }
    }

    /** The order and product of the last payInfo that parsed go to the page, and the revenue in yen to Adjust. */
    @Test
    public void rechargeBuysAndConsumesTheProductAndTellsThePage() throws Exception {
        BillingClient.offerForTest(new SkuDetails("{\"productId\":\"jewel_610\",\"price\":\"¥610\"}"));
        start();
        js.recharge("{\"productID\":\"jewel_610\",\"order\":\"order-1\"}");
        page();
        // The first recharge opens the purchase flow, but no purchase has arrived yet, so the page
        // hears nothing.
        assertFalse(host.loadedUrls.toString().contains("rechargeSucResponse"));
        // The next flow that the stub opens completes with this purchase.
        BillingClient.purchaseNextFlowForTest(new Purchase("{\"productId\":\"jewel_610\",\"purchaseToken\":\"token-1\",\"orderId\":\"GPA.1\"}", ""));
        // The purchase set above arrives during this second call.
        js.recharge("not json");
        assertEquals("javascript:rechargeSucResponse('{\"orderID\":\"order-1\",\"productID\":\"jewel_610\",\"purchaseToken\":\"token-1\",\"packageName\":\"com.dorvavan.onitsuyo\"}')", page());
        assertTrue(logs(GameCanvansActivity.TAG).contains("Register purchase with sku: jewel_610, token: token-1"));
        // Response code 0 is OK, the only case in which onPaySuccess is called.
        assertTrue(logs("BillingLifecycle").contains("onConsumeResponse: 0 token-1"));
        // Revenue of 610.0 in JPY matches jewel_610's price in yen.
        assertEquals(List.of("trackEvent token=p8yi9x revenue=610.0 currency=JPY orderId=GPA.1"), logs("Adjust"));
    }

    @Test
    public void browserUrlViewsTheUrl() {
        start();
        js.browserUrl("https://example.com/news");
        Intent view = started();
        // browserUrl passes the URL unchanged to an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
    }

    @Test
    public void adjustEventTracksItsTokenOrAnEmptyOne() {
        start();
        js.adjustEvent("{\"eventToken\":\"abc123\",\"actionName\":\"tutorial\"}");
        js.adjustEvent("not json");
        // Text that isn't JSON still tracks an event, with an empty token.
        assertEquals(List.of("trackEvent token=abc123 revenue=null currency=null orderId=null",
                "trackEvent token= revenue=null currency=null orderId=null"), logs("Adjust"));
    }

    @Test
    public void mailToOpensTheMailAppWithTheLabelledLines() {
        start();
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        String info = "{\"recipient\":\"support@game.test\",\"subject\":\"Help\",\"body\":{\"player\":\"P1\",\"group\":\"G1\",\"server\":\"S1\",\"device\":\"x\"}}";
        js.mailTo(info);
        // With no app that can handle mailto, nothing is started.
        assertNull(started());
        host.addMailApp();
        js.mailTo(info);
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@game.test", mail.getDataString());
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Each line has a label and ends in CRLF, and the device line holds the ANDROID_ID set
        // above, not the page's "x".
        assertEquals("ユーザー名：P1\r\nギルド名：G1\r\nサーバー名：S1\r\nデバイス：android-id-1\r\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void getDeviceTokenHandsTheInstallsToken() {
        start();
        js.getDeviceToken();
        // The token is the one that FirebaseMessaging gives, sent in single quotes.
        assertEquals("javascript:HandleDeviceToken('" + FirebaseMessaging.getInstance().getToken().getResult() + "')", page());
    }

    @Test
    public void requestReviewRunsTheFlowAndToasts() {
        start();
        js.requestReview();
        host.step();
        assertEquals(List.of("review flow launched"), logs("ReviewManager"));
        assertEquals("review success!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapjoyConnectsLoadsAndShowsTheOfferwall() {
        start();
        js.initTapjoy("true", "user-1");
        // Tapjoy's callbacks log under an empty tag; connecting also requests the offerwall and
        // gets it ready.
        assertEquals(List.of("onRequestSuccess", "onContentReady"), logs(""));
        ShadowLog.clear();
        js.openTapjoy();
        // Opening the offerwall shows it and dismisses it, then requests the next one and gets it
        // ready.
        assertEquals(List.of("onContentShow", "onContentDismiss", "onRequestSuccess", "onContentReady"), logs(""));
    }

    @Test
    public void screenOffPausesTheGameAndUnlockResumesIt() {
        start();
        // With a secure lock screen, turning the screen on keeps the game paused until the user
        // unlocks the device.
        shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.step();
        assertTrue(shadowOf(host.activity.webView).wasOnPauseCalled());
        assertFalse(shadowOf(host.activity.webView).wasOnResumeCalled());
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        host.step();
        assertTrue(shadowOf(host.activity.webView).wasOnResumeCalled());

        // With no secure lock, a newly launched game resumes on screen on alone.
        shadowOf((KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(false);
        host.launch();
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.step();
        assertTrue(shadowOf(host.activity.webView).wasOnResumeCalled());
    }
}
