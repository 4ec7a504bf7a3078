/*
 * Connects a game page running in a WebView to native Android services: Firebase account unlinking
 * and relinking, the FCM device token, Google Play purchases, Adjust event tracking, and browser
 * and email intents. Public methods such as doPay, mailTo, getCurrentUser and unbindSNSUser do the
 * native work and usually report back by loading a javascript: URL on the UI thread. onCreate must
 * run before any of them, because it sets the static instance, starts the game load, pauses and
 * resumes the WebView with the screen lock, creates the Firebase manager and auth handle, attaches
 * the billing observer and creates the Facebook callback manager. Binding flags, the pending
 * credential and the current purchase IDs are fields shared across asynchronous callbacks.
 */
package com.dorvavan.onitsuyo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.selreria.sdk.gamesdk.SelreriaGameCanvansActivity;
import com.selreria.sdk.gamesdk.module.hotupdate.HotupdateConst;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.dorvavan.onitsuyo.billing.BillingClientLifecycle;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the game WebView and returns results to the page by calling named JS functions through
 * javascript: URLs. Each result is passed as a JSON string inside a single-quoted argument;
 * unbindSNSUserResponse, whose message can hold quotes, gets it as a quoted JS string.
 */
public class GameCanvansActivity extends SelreriaGameCanvansActivity {

    public static final String TAG = "GameCanvansActivity";
    private PopupWindow popupWindow;

    /**
     * Static Facebook callback manager created in onCreate. onActivityResult forwards results to
     * it, and onDestroy uses it as the guard for unregistering the login callback.
     */
    public static CallbackManager mCallbackManager;

    private RelativeLayout googlePayButton;
    private String mProviderId;

    /**
     * Holds the most recently created instance, assigned in onCreate, and stays set until another
     * instance replaces it.
     */
    public static GameCanvansActivity mGameCanvansActivity;
    /**
     * Receives this activity and the FirebaseAuth instance in onCreate. onActivityResult passes
     * every result to it before the Facebook callback manager.
     */
    public SelreriaFireBaseMgr mgr;
    public static final int RC_SIGN_IN = 1000;
    public static final int RC_SIGN_IN_FB = 1001;
    public static final int RC_SIGN_IN_GOOGLE = 1001;

    private boolean isBindAccount;
    private FirebaseAuth mAuth;
    private boolean isUnBindAndBindAccount;
    /**
     * Credential used by resolveMerge and linkWithCredential; both return without contacting the
     * page while it is null.
     */
    private AuthCredential mPendingCredential;

    private BillingClientLifecycle billingClientLifecycle;
    /**
     * productID and order are written by doPay from the page's JSON and read later by
     * onPaySuccess. A second doPay before the first purchase completes replaces the IDs that get
     * reported. If parsing fails partway, the fields keep their earlier values.
     */
    private String productID = "";
    private String order = "";
    private ScreenListener screenListener;

    /**
     * Request code for the load payment data request.
     */
    private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 991;
    /**
     * Incremented once per onUnBindAndBindAccount call.
     */
    private int code = 0;

    private long downFlags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Base setup runs first; splashImage and webView, used below, are inherited from the base
        // class rather than declared here.
        super.onCreate(savedInstanceState);
        mGameCanvansActivity =this;
        setSplashImage(getResources().getDrawable(R.mipmap.bg_splash));
        splashImage.setVisibility(View.INVISIBLE);
        //开启 vConsole
        HotupdateConst.getModel().isOpenVConsole =true;
        // The game load receives a query fragment built from the area string resource; a resource
        // value of "jp" would give "&area=jp".
        this.loadGame("&area="+getResources().getString(R.string.area));
        /*
        * 当手机锁屏或者解锁时WebView不暂停不恢复 监听状态
        * */
        screenListener = new ScreenListener(this);
        // Keeps the WebView paused while the screen is off or locked. onScreenOff always pauses
        // it. onScreenOn resumes it only when no password unlock is required; otherwise it stays
        // paused until onUserPresent fires after the user unlocks.
        screenListener.begin(new ScreenListener.ScreenStateListener() {

            @Override
            public void onUserPresent() {
                Log.d(TAG, "ScreenListener: onUserPresent");
                webView.onResume();
            }

            @Override
            public void onScreenOn() {
                Log.d(TAG, "ScreenListener: onScreenOn");
                //true=密码解锁页 false=免密码解锁
                boolean isPasswordToUnLock =  AppUtil.checkPasswordToUnLock(GameCanvansActivity.this);
                Log.d(TAG, "ScreenListener: isPasswordToUnLock="+isPasswordToUnLock);
                if(!isPasswordToUnLock)
                    webView.onResume();
            }

            @Override
            public void onScreenOff() {
                Log.d(TAG, "ScreenListener: onScreenOff");
                webView.onPause();
            }
        });

        mgr = new SelreriaFireBaseMgr();
        mgr.activity = this;
        mgr.auth = FirebaseAuth.getInstance();
        mAuth = FirebaseAuth.getInstance();

        // The billing lifecycle object belongs to the application and is shared. Adding it as a
        // lifecycle observer lets it follow this activity's lifecycle events.
        billingClientLifecycle = ((MainApplication) getApplication()).getBillingClientLifecycle();
        //内购监听
        getLifecycle().addObserver(billingClientLifecycle);
        // Observe purchase update events.
        billingClientLifecycle.purchaseUpdateEvent.observe(
                this,
                new Observer<List<Purchase>>() {
                    @Override
                    public void onChanged(List<Purchase> purchases) {
                        // Null update lists are ignored; registerPurchases only logs each purchase
                        // and does not acknowledge or consume it.
                        if (purchases != null) {
                            registerPurchases(purchases);
                        }
                    }
                });

        mCallbackManager = CallbackManager.Factory.create();
    }

    /**应用JS注入
     */
    @Override
    protected Class defaultAndroidJSSet() {
        // Tells the base class which class to inject into the WebView as the JavaScript bridge.
        return AndroidJs.class;
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the Facebook login callback so LoginManager no longer reports to this
        // destroyed activity's manager.
        if (mCallbackManager != null) {
            //解除监听Facebook 登录
            LoginManager.getInstance().unregisterCallback(mCallbackManager);
        }
    }






    /**
     * Unlinks the signed-in user's social provider and replies through unbindSNSUserResponse. The
     * reply codes are "-4" when only the firebase entry was found, "0" on success, "-1" when the
     * task finished unsuccessfully, "-2" from the failure listener and "-3" on cancel. A failed
     * task fires both the complete and failure listeners, so the page can get both -1 and -2. If
     * no user is signed in, or the user has no provider data, nothing is sent.
     */
    public void unbindSNSUser() {
        if (mAuth != null && mAuth.getCurrentUser() != null && mAuth.getCurrentUser().getProviderData() != null && mAuth.getCurrentUser().getProviderData().size() > 0) {
            final String providerId = getProviderDataId();
            Log.d(TAG, "providerId= " + providerId);
            // getProviderDataId returns "firebase" here only when every provider entry is
            // firebase, so there is nothing to unlink.
            if (providerId.equals("firebase")) {
                unbindSNSUserResponse("-4", "this is firebase");
                return;
            }
            mAuth.getCurrentUser().unlink(providerId)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Logs out of Facebook after any successful unlink, whichever
                                // provider was removed.
                                LoginManager.getInstance().logOut();
                                unbindSNSUserResponse("0", "success");
                            } else {
                                StringBuilder stringBuilder = new StringBuilder();
                                Log.d(TAG, "unbind  isCanceled  " + task.isCanceled());
                                stringBuilder.append("unbind  isCanceled =" + task.isCanceled());
                                Log.d(TAG, ";isComplete  " + task.isComplete());
                                stringBuilder.append(";isComplete =" + task.isComplete());
                                stringBuilder.append(";providerId =" + providerId);
                                Log.d(TAG, "unbind  error  " + stringBuilder.toString());
                                unbindSNSUserResponse("-1", stringBuilder.toString());
                            }
                        }
                    }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    e.printStackTrace();
                    Log.d(TAG, "onFailure= " + e.getMessage());
                    unbindSNSUserResponse("-2", "onFailure= " + e.getMessage());
                }
            }).addOnCanceledListener(this, new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    Log.d(TAG, "onCanceled= ");
                    unbindSNSUserResponse("-3", "onCanceled");
                }
            });
        }
    }


    /**
     * Replies to getCurrentUserResponse with code "0", the uid and the anonymous flag when a user
     * is signed in, or code "-1" with a not-logged-in message otherwise. The current user is
     * checked here but read again inside the Runnable on the UI thread.
     */
    public void getCurrentUser() {
        if(mAuth.getCurrentUser()!=null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    JSONObject json =new JSONObject();
                    try {
                        json.putOpt("code","0");
                        json.putOpt("msg","success");
                        json.putOpt("uid",mAuth.getCurrentUser().getUid());
                        // The key is spelled "isAnoymous", the same as in the loginResponse
                        // payload built by resolveMerge.
                        json.putOpt("isAnoymous",isAnonymousFromProviderData());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "javascript:getCurrentUserResponse=" + json.toString());
                    webView.loadUrl("javascript:getCurrentUserResponse('"+json.toString()+"')");
                }
            });
        }else{
            runOnUiThread(new Runnable() {
                public void run() {
                    JSONObject json =new JSONObject();
                    try {
                        json.putOpt("code","-1");
                        json.putOpt("msg","未登录");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "javascript:getCurrentUserResponse=" + json.toString());
                    webView.loadUrl("javascript:getCurrentUserResponse('"+json.toString()+"')");
                }
            });
        }
    }

    /**
     * Fetches the FCM token asynchronously and passes it to tokenResponse. On failure it only
     * logs, and the page gets no call.
     */
    public void getToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        // Log
                        Log.d(TAG, "FCM registration Token:" + token);
                        tokenResponse( token);
                    }
                });
    }

    public void tokenResponse(final String token) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The token is inserted as-is between single quotes as the argument to
                // HandleDeviceToken.
                webView.loadUrl("javascript:HandleDeviceToken('"+token+"')");
            }
        });
    }

    /**
     * Only logs the SKU and purchase token of each updated purchase.
     */
    private void registerPurchases(List<Purchase> purchases) {
        for(Purchase purchase :purchases){
            Log.d(TAG, "Register purchase with sku: " + purchase.getSku()+", token: " + purchase.getPurchaseToken());
        }
    }
    /**
     * Assumes a user is signed in, because getCurrentUser() is dereferenced without a null check.
     * The merge then runs with mProviderId and the current mPendingCredential.
     */
    public void onUnBindAndBindAccount() {
        Log.d(TAG, "onUnBindAndBindAccount:isAnonymous="+mAuth.getCurrentUser().isAnonymous());
        code++;
        Log.d(TAG, "onUnBindAndBindAccount:uid="+mAuth.getCurrentUser().getUid());
        resolveMerge(mProviderId);
    }
    public void onBindAccount() {
    }

    /**
     * Opens the given string as a URI with ACTION_VIEW. If no installed app can handle it,
     * startActivity throws ActivityNotFoundException.
     */
    public void onBrowserUrl(String param) {
        Uri uri = Uri.parse(param);
        startActivity(new Intent(Intent.ACTION_VIEW,uri));
    }

    /**adjust 上报事件
     * @param param
     */
    public void adjustEvent(String param) {
        // Expects JSON with "eventToken" and "actionName". Only the token is sent to Adjust;
        // actionName is just logged. On a parse error the event is still built and tracked with
        // whatever was read before the error.
        String eventToken="";
        String actionName="";
        try {
            JSONObject jsonObject =new JSONObject(param);
            eventToken =jsonObject.getString("eventToken");
            actionName =jsonObject.getString("actionName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "adjustEvent: eventToken="+eventToken+";actionName="+actionName);
        AdjustEvent event = new AdjustEvent(eventToken);
        Adjust.trackEvent(event);
    }

    /**邮件
     * @param param
     */
    public void mailTo(String param) {
        // Parses the page's JSON into EmailInfoBean with Gson and overwrites the body's device
        // with this device's ANDROID_ID. It then builds four CRLF-terminated lines labelled user
        // name, guild name, server name and device, and hands them to composeEmail as the mail
        // text.
        Gson gson = new Gson();
        EmailInfoBean obj =gson.fromJson(param,EmailInfoBean.class);
        obj.getBody().setDevice(getAndroidID(this));
        StringBuffer stringBuffer =new StringBuffer();
        stringBuffer.append("ユーザー名："+obj.getBody().getPlayer()+"\r\n");
        stringBuffer.append("ギルド名："+obj.getBody().getGroup()+"\r\n");
        stringBuffer.append("サーバー名："+obj.getBody().getServer()+"\r\n");
        stringBuffer.append("デバイス："+obj.getBody().getDevice()+"\r\n");
        composeEmail(obj,stringBuffer.toString());
    }

    public static String getAndroidID(Context context) {
        // Reads Settings.Secure.ANDROID_ID through the context's content resolver.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public void composeEmail(EmailInfoBean obj,String config) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"+obj.getRecipient())); // only email apps should handle this
        // The recipient is given both in the mailto URI and in EXTRA_EMAIL; subject and body go in
        // the standard extras.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{obj.getRecipient()});
        intent.putExtra(Intent.EXTRA_SUBJECT, obj.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, config);
        // When no app resolves the intent, nothing is started and the page gets no reply.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Sends an Adjust revenue event for a finished purchase and then calls rechargeSucResponse.
     * The revenue comes from the SKU-to-JPY map; if the purchase's SKU maps to 480, Adjust records
     * 480 JPY with the purchase's order ID.
     */
    public void onPaySuccess(final Purchase param) {
        //上报
        AdjustEvent event = new AdjustEvent("p8yi9x");
        Integer value =billingClientLifecycle.getProductIdJPY().get(param.getSku());
        event.setRevenue( value , "JPY");
        event.setOrderId(param.getOrderId());
        Adjust.trackEvent(event);
        final JSONObject jsonObject = new JSONObject();

        try {
            // orderID and productID come from the fields set by the latest doPay call, while
            // purchaseToken comes from the Purchase itself.
            jsonObject.putOpt("orderID",order);
            jsonObject.putOpt("productID",productID);
            jsonObject.putOpt("purchaseToken",param.getPurchaseToken());
            jsonObject.putOpt("packageName",getApplicationInfo().packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "javascript:rechargeSucResponse=" + jsonObject.toString());
        // The JSON is built on the calling thread; only loadUrl is posted to the UI thread, where
        // WebView calls must run.
        runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:rechargeSucResponse('"+jsonObject.toString()+"')");
            }
        });
    }

    /**
     * Expects JSON with "productID" and "order" and stores both fields before looking up SKU
     * details.
     */
    public void doPay(String param) {
        Log.d(TAG, "doPay: begin="+param);
        try {
            JSONObject jsonObject =new JSONObject(param);
            productID =jsonObject.getString("productID");
            order =jsonObject.getString("order");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "doPay: productID="+productID+";order="+order);
        MutableLiveData<Map<String, SkuDetails>> skusWithSkuDetails = billingClientLifecycle.skusWithSkuDetails;
        // The map is null until SKU details have been loaded from Play, and it holds only the
        // products that Play knows. Otherwise a dialog is shown and no billing flow starts.
        if(skusWithSkuDetails.getValue()!=null && skusWithSkuDetails.getValue().get(productID)!=null){
            SkuDetails skuDetails =skusWithSkuDetails.getValue().get(productID);
            if(skuDetails !=null)
                Log.d(TAG, "doPay: skuDetails sku"+skuDetails.getSku()+";price="+skuDetails.getPrice());
            else
                Log.d(TAG, "doPay: skuDetails == null");

            // Builds the flow from the cached SkuDetails. The purchase outcome arrives
            // asynchronously through the billing lifecycle, not as a return value here.
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            if (billingFlowParams != null) {
                billingClientLifecycle.launchBillingFlow(this, billingFlowParams);
            }
        }else {
            // For an unknown SKU or details that are not yet loaded, only a local dialog is shown;
            // the page gets no reply.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.Tips)).
                    setMessage("SKU ERROR! Please check google console!").
                    setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * 获取第三方绑定值
     * @return
     */
    private String getProviderDataId() {
        // Walks the current user's provider entries and returns the first id other than
        // "firebase". For [firebase, google.com] it returns "google.com". For [firebase] alone it
        // falls through and returns "firebase". With no user or no entries it returns "".
        FirebaseUser user = mAuth.getCurrentUser();
        String providerId = "";
        if (user != null) {
            for (UserInfo profile : user.getProviderData()) {
                // Id of the provider (ex: google.com)
                providerId = profile.getProviderId();
                Log.d(TAG, "getProviderDataId  providerId= " + providerId);
                if (providerId.equals("firebase")) {
                    continue;
                }
                return providerId;
            }
        }
        return providerId;
    }

    /**
     * True only when getProviderDataId returns exactly "firebase", so a user with no provider
     * entries, giving "", counts as not anonymous.
     */
    private boolean isAnonymousFromProviderData() {
        String providerId = getProviderDataId();
        Log.d(TAG, "providerId= " + providerId);
        if (providerId.equals("firebase")) {
            return true;
        } else {
            return false;
        }
    }


    private List<String> getFacebookPermissions() {
        // Builds a new list on each call.
        List<String> FACEBOOK_PERMISSIONS = new ArrayList<>();
        FACEBOOK_PERMISSIONS.add("user_friends");
        FACEBOOK_PERMISSIONS.add("user_photos");
        return FACEBOOK_PERMISSIONS;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Firebase sign-in results go to mgr first. The Facebook callback manager is fed only when
        // mgr exists, because it is nested inside that check.
        if (mgr != null) {
            mgr.onActivityResult(requestCode, resultCode, data);
            if(mCallbackManager!=null)
                mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Signs in with the pending credential so that the credential's account becomes the current
     * user, then sends its uid and anonymous flag to loginResponse. It returns silently without a
     * pending credential, and an unsuccessful sign-in sends nothing.
     */
    private void resolveMerge(String providerId){
        //判断该账号是否已经被其他账号绑定
        Log.d(TAG, "onUnBindAndBindAccount:resolveMerge mProviderId="+providerId);
        Log.d(TAG, "onUnBindAndBindAccount:resolveMerge mPendingCredential="+mPendingCredential);
        if(mPendingCredential ==null) return;

        // Captures the user from before the sign-in, so its uid can still be logged after mAuth
        // switches to the new user.
        final FireBaseUserBean fireBaseUserBean =new FireBaseUserBean();
        fireBaseUserBean.setmFirebaseUser(mAuth.getCurrentUser());

        mAuth.signInWithCredential(mPendingCredential).addOnCompleteListener(
                this,
                new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(TAG, "onUnBindAndBindAccount:resolveMerge onComplete");
                        if (task.isSuccessful()) {
                            Log.d(TAG, "onUnBindAndBindAccount:resolveMerge onComplete isSuccessful");
                            Log.d(TAG, "onUnBindAndBindAccount:resolveMerge mFirebaseUser uid="+fireBaseUserBean.getmFirebaseUser().getUid());
                            Log.d(TAG, "onUnBindAndBindAccount:resolveMerge uid="+mAuth.getCurrentUser().getUid());
                            Log.d(TAG, "onUnBindAndBindAccount:task.getResult().getUser() uid="+task.getResult().getUser().getUid());

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    JSONObject json =new JSONObject();
                                    try {
                                        json.putOpt("uid",mAuth.getCurrentUser().getUid());
                                        json.putOpt("isAnoymous",isAnonymousFromProviderData());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    Log.d(TAG, "javascript:loginResponse=" + json.toString());
                                    webView.loadUrl("javascript:loginResponse('"+json.toString()+"')");
                                }
                            });

                        }
                    }
                });
    }

    /**
     * Unlinks the given provider from the current user and, on success, links the pending
     * credential to mFirebaseUser. An empty provider id returns with no reply. An unsuccessful
     * task replies false with the task state, while the failure and cancel listeners only log.
     */
    private void unHistoryLink(String mProviderId, final FirebaseUser mFirebaseUser) {

        if (TextUtils.isEmpty(mProviderId)) return;

        Log.d(TAG, "mProviderId= " + mProviderId);
        mAuth.getCurrentUser().unlink(mProviderId)
                .addOnCompleteListener(GameCanvansActivity.this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "onUnBindAndBindAccount:unHistoryLink onComplete isSuccessful");
                            Log.d(TAG, "onUnBindAndBindAccount:unHistoryLink uid="+mAuth.getCurrentUser().getUid());
                            linkWithCredential(mFirebaseUser);

                        } else {
                            StringBuilder stringBuilder = new StringBuilder();
                            Log.d(TAG, "unbind  isCanceled  " + task.isCanceled());
                            stringBuilder.append("unbind  isCanceled  " + task.isCanceled());
                            Log.d(TAG, ";isComplete  " + task.isComplete());
                            stringBuilder.append(";isComplete  " + task.isComplete());
                            Log.d(TAG, "unbind  error  " + stringBuilder.toString());
                            unbindAndBindAccountResponse(false, stringBuilder.toString());
                        }
                    }
                }).addOnFailureListener(GameCanvansActivity.this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
                Log.d(TAG, "onFailure= " + e.getMessage());
            }
        }).addOnCanceledListener(GameCanvansActivity.this, new OnCanceledListener() {
            @Override
            public void onCanceled() {
                Log.d(TAG, "onCanceled= ");
            }
        });
    }

    /**
     * Links the pending credential to the given user and replies to unbindAndBindAccountResponse
     * with true on success or false on failure, both with an empty error. Without a credential it
     * returns with no reply.
     */
    private void linkWithCredential(final FirebaseUser mFirebaseUser) {

        if(mPendingCredential ==null){
            Log.d(TAG, "onUnBindAndBindAccount:linkWithCredential mPendingCredential =null");
            return;
        }
        Log.d(TAG, "onUnBindAndBindAccount:linkWithCredential mFirebaseUser uid="+mFirebaseUser.getUid());
        mFirebaseUser.linkWithCredential(mPendingCredential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "linkWithCredential:success");
                            Log.d(TAG, "onUnBindAndBindAccount:linkWithCredential uid="+mAuth.getCurrentUser().getUid());
                            Log.d(TAG, "onUnBindAndBindAccount:linkWithCredential mFirebaseUser uid="+mFirebaseUser.getUid());
                            unbindAndBindAccountResponse(true,"");
                        } else {
                            Log.w(TAG, "linkWithCredential:failure", task.getException());
                            unbindAndBindAccountResponse(false,"");
                        }
                    }
                });
    }

    /**
     * Sends a numeric code and error text to bindAccountResponse, then clears both binding flags.
     */
    private void bindAccountResponse(int code,String error) {
        final JSONObject json =new JSONObject();
        try {
            json.putOpt("code",code);
            json.putOpt("error",error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "javascript:bindAccountResponse=" + json.toString());
        runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:bindAccountResponse('"+json.toString()+"')");
            }
        });
        // The flags are cleared right after the script is posted, before the page has run it.
        isBindAccount =false;
        isUnBindAndBindAccount =false;
    }
    /**
     * Reports the relink outcome as a boolean status and clears only the unbind-and-bind flag;
     * isBindAccount is left as it is.
     */
    private void unbindAndBindAccountResponse(boolean status,String error) {
        final JSONObject json =new JSONObject();
        try {
            json.putOpt("status",status);
            json.putOpt("error",error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "javascript:unbindAndBindAccountResponse=" + json.toString());
        runOnUiThread(new Runnable() {
            public void run() {
                webView.loadUrl("javascript:unbindAndBindAccountResponse('"+json.toString()+"')");
            }
        });
        isUnBindAndBindAccount =false;
    }

    private void unbindSNSUserResponse(String code,String msg) {
        final JSONObject json =new JSONObject();
        try {
            json.putOpt("code",code);
            json.putOpt("msg",msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "javascript:unbindSNSUserResponse=" + json.toString());
        runOnUiThread(new Runnable() {
            public void run() {
                // JSONObject.quote turns the JSON text into an escaped, double-quoted JS string
                // literal, so a message containing quotes or backslashes stays one argument.
                webView.loadUrl("javascript:unbindSNSUserResponse(" + JSONObject.quote(json.toString()) + ")");
            }
        });
        // Every unlink reply also clears the unbind-and-bind flag.
        isUnBindAndBindAccount =false;
    }

    private boolean notSetLoginListener = true;
    /**
     * Picks a display identifier: the uid for anonymous users, otherwise the email, then the phone
     * number, and "unknown" when both are null or empty.
     */
    private String getUserIdentifier(FirebaseUser user) {
        if (user.isAnonymous()) {
            return user.getUid();
        } else if (!TextUtils.isEmpty(user.getEmail())) {
            return user.getEmail();
        } else if (!TextUtils.isEmpty(user.getPhoneNumber())) {
            return user.getPhoneNumber();
        } else {
            return "unknown";
        }

    }


    public void restart() {
        // Delegates to the base class's appRestart.
        appRestart();
    }
}
