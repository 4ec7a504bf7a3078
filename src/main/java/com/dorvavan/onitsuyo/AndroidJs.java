/*
 * A bridge object whose @JavascriptInterface methods the WebView's JavaScript can call by name.
 * Most methods log the call and hand it on to the static GameCanvansActivity.mGameCanvansActivity
 * instance or its mgr, returning nothing to the page. requestReview chains two Play review tasks:
 * it requests review info, and only on success does onReviewFlow launch the review screen.
 * initTapjoy must run before openTapjoy, because it connects Tapjoy and stores the user id that
 * openTapjoy applies again. Both use the shared placementListener.
 */
package com.dorvavan.onitsuyo;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.util.Hashtable;

public class AndroidJs{

    /**
     * The Context given at construction, used for Toasts, creating ReviewManager, connecting
     * Tapjoy and reading string resources.
     */
    private Context mContext;
    /**
     * Holds the uid from the last initTapjoy call, so openTapjoy can set the same user id again.
     * It stays null until initTapjoy has run.
     */
    private String initTapjoyUid;


    public AndroidJs(Context context){
        this.mContext=context;
    }

    @JavascriptInterface
    public void showToast(){
        Toast.makeText(mContext,"hello",Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void login() {

        Log.d("AndroidJs","login");
        // Returns nothing to JavaScript, so any login result has to reach the page through a
        // separate call made by mgr.
        GameCanvansActivity.mGameCanvansActivity.mgr.requestLogin();
    }

    @JavascriptInterface
    public void recharge(String payInfo) {

        Log.d("AndroidJs","recharge");
        // Passes payInfo on unchanged. No parsing or checks happen on this side.
        GameCanvansActivity.mGameCanvansActivity.doPay(payInfo);
    }

    /**
     * Only restarts the activity. Unlike SelreriaFireBaseMgr.signOut, it does not sign out of
     * Firebase.
     */
    @JavascriptInterface
    public void signOut() {

        Log.d("AndroidJs","signOut");
        GameCanvansActivity.mGameCanvansActivity.restart();

    }

    @JavascriptInterface
    public void onLogOut() {

        // Only logs. No state is cleared and nothing is forwarded.
        Log.d("AndroidJs","onLogOut");

    }

    @JavascriptInterface
    public void bindAccount() {

        Log.d("AndroidJs","bindAccount");
        GameCanvansActivity.mGameCanvansActivity.mgr.requestBindAccount();

    }

    @JavascriptInterface
    public void unbindAndBindAccount() {

        Log.d("AndroidJs","unbindAndBindAccount");
        GameCanvansActivity.mGameCanvansActivity.onUnBindAndBindAccount();

    }

    @JavascriptInterface
    public void browserUrl(String url) {

        // Logs the full url before handing it to the activity.
        Log.d("AndroidJs","browserUrl url="+url);
        GameCanvansActivity.mGameCanvansActivity.onBrowserUrl(url);

    }

    @JavascriptInterface
    public void adjustEvent(String eventToken) {

        Log.d("AndroidJs","adjustEvent eventToken="+eventToken);
        // Passes the event token from the page through as is.
        GameCanvansActivity.mGameCanvansActivity.adjustEvent(eventToken);

    }

    @JavascriptInterface
    public void mailTo(String info) {

        Log.d("AndroidJs","mailTo info="+info);
        GameCanvansActivity.mGameCanvansActivity.mailTo(info);

    }

    @JavascriptInterface
    public void getDeviceToken() {

        Log.d("AndroidJs","getDeviceToken");
        GameCanvansActivity.mGameCanvansActivity.getToken();

    }

    @JavascriptInterface
    public void unbindSNSUser() {

        Log.d("AndroidJs","unbindSNSUser");
        GameCanvansActivity.mGameCanvansActivity.unbindSNSUser();

    }

    @JavascriptInterface
    public void getCurrentUser() {

        Log.d("AndroidJs","getCurrentUser");
        GameCanvansActivity.mGameCanvansActivity.getCurrentUser();

    }


    @JavascriptInterface
    public void requestReview() {
        Log.d("AndroidJs","requestReview");
        // A new ReviewManager is created from mContext on each call. None is kept between calls.
        ReviewManager manager = ReviewManagerFactory.create(mContext);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            // On failure nothing happens: no review is shown and the page is not told.
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                onReviewFlow(reviewInfo);

            }
        });

    }

    /**
     * The launch step needs an Activity rather than the plain mContext, so it passes the static
     * activity instance. It takes the ReviewInfo obtained by requestReviewFlow.
     */
    private void onReviewFlow(ReviewInfo reviewInfo){
        ReviewManager manager = ReviewManagerFactory.create(mContext);
        Task<Void> flow = manager.launchReviewFlow(GameCanvansActivity.mGameCanvansActivity, reviewInfo);
        flow.addOnCompleteListener(task -> {
            // The listener does not check task.isSuccessful(), so this toast shows on every
            // completion of the flow.
            Toast.makeText(GameCanvansActivity.mGameCanvansActivity, "review success!", Toast.LENGTH_SHORT).show();
        });
    }




    @JavascriptInterface
    public void initTapjoy(String debug,String uid){
        // Connect options for Tapjoy. Logging is always enabled here, and the uid is passed both
        // as an option and through setUserID.
        Hashtable<String,String> connectFlags = new Hashtable<String,String>();
        connectFlags.put("TJC_OPTION_ENABLE_LOGGING","true");
        connectFlags.put("TJC_OPTION_USER_ID",uid);
        // Only the exact string "true" enables debug. "TRUE" or null leave it off.
        Tapjoy.setDebugEnabled("true".equals(debug));
        Tapjoy.setUserID(uid);
        // Stored for openTapjoy, which sets the user id again before showing the offerwall.
        initTapjoyUid =  uid;
        Tapjoy.setActivity(GameCanvansActivity.mGameCanvansActivity);
        Tapjoy.connect(mContext,"YOUR_TAPJOY_SDK_KEY",connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                // Takes the "offerwall" placement with the shared listener, so its dismiss handler
                // will request content again.
                TJPlacement offerwallPlacement = Tapjoy.getPlacement("offerwall", placementListener);
                if (Tapjoy.isConnected()) {
                    offerwallPlacement.requestContent();
                } else {
                    Log.d(mContext.getString(R.string.app_name), "Tapjoy SDK must finish connecting before requesting content.");
                }
            }
            @Override
            public void onConnectFailure() {
            }
        });
    }

    @JavascriptInterface
    public void openTapjoy(){

        // If initTapjoy has never run, this passes null as the user id.
        Tapjoy.setUserID(initTapjoyUid);
        Tapjoy.setActivity(GameCanvansActivity.mGameCanvansActivity);
        // Gets the placement object again and shows it directly, without calling requestContent
        // here.
        TJPlacement offerwallPlacement = Tapjoy.getPlacement("offerwall", placementListener);
        offerwallPlacement.showContent();
    }

    /**
     * Shared by the placements from initTapjoy and openTapjoy. Every callback except
     * onContentDismiss only logs.
     */
    TJPlacementListener placementListener = new TJPlacementListener(){
        @Override
        public void onRequestSuccess(TJPlacement placement){
            Log.d("","onRequestSuccess");
        }
        @Override
        public void onRequestFailure(TJPlacement placement, TJError error){
            Log.d("","onRequestFailure");
        }
        @Override
        public void onContentReady(TJPlacement placement){
            Log.d("","onContentReady");
        }
        @Override
        public void onContentShow(TJPlacement placement){
            Log.d("","onContentShow");
        }
        @Override
        public void onContentDismiss(TJPlacement placement){
            Log.d("","onContentDismiss");
            // Requests fresh content after each dismissal, so the next openTapjoy has an offerwall
            // loaded to show.
            placement.requestContent();
        }
        @Override
        public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId){
            Log.d("","onPurchaseRequest");
        }
        @Override
        public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity){
            Log.d("","onRewardRequest");
        }
        @Override
        public void onClick(TJPlacement placement){
        }
    };
}
