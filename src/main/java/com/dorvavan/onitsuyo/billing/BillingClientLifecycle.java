/*
 * Builds the billing client when its lifecycle owner is created and ends the connection when the
 * owner is destroyed. Once setup succeeds, it asks for the details of every id in productIdJPY,
 * which is read from a string-array resource. Each purchase goes from onPurchasesUpdated to
 * consumption, so the same product can be bought again, and only a consume that succeeds reaches
 * the game.
 */
package com.dorvavan.onitsuyo.billing;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dorvavan.onitsuyo.GameCanvansActivity;
import com.dorvavan.onitsuyo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Connects to billing while the activity lives, loads the details of the game's products, and hands
 * each purchase to the page: posted to purchaseUpdateEvent, consumed, then given to
 * GameCanvansActivity.onPaySuccess.
 */
public class BillingClientLifecycle implements DefaultLifecycleObserver, PurchasesUpdatedListener,
        BillingClientStateListener, SkuDetailsResponseListener {
    private static final String TAG = "BillingLifecycle";

    /**
     * Gets the whole list from each successful purchase update, posted before any of those
     * purchases is consumed.
     */
    public final MutableLiveData<List<Purchase>> purchaseUpdateEvent = new MutableLiveData<>();
    /**
     * The details of the products on sale by product id; null until some are loaded.
     */
    public final MutableLiveData<Map<String, SkuDetails>> skusWithSkuDetails = new MutableLiveData<>();

    private final Application app;
    /**
     * Filled once in the constructor; the product query and getProductIdJPY read it.
     */
    private final Map<String, Integer> productIdJPY = new HashMap<>();
    /**
     * Set in onCreate, so the owning lifecycle must be created before launchBillingFlow is called.
     */
    private BillingClient billingClient;

    public BillingClientLifecycle(Application app) {
        this.app = app;
        for (String item : app.getResources().getStringArray(R.array.product_id_jpy)) {
            // Each entry must read "id=price" with a whole yen price; "jewel_610=610" maps
            // jewel_610 to 610. An entry without "=", or with a price that isn't a number, throws
            // here.
            String[] idAndPrice = item.split("=");
            productIdJPY.put(idAndPrice[0], Integer.valueOf(idAndPrice[1]));
        }
    }

    /**
     * Each product id with its price in yen.
     */
    public Map<String, Integer> getProductIdJPY() {
        return productIdJPY;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        // The library requires enablePendingPurchases before build; this object receives every
        // purchase update.
        billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        billingClient.endConnection();
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        Log.d(TAG, "onBillingSetupFinished: " + billingResult.getResponseCode());
        // Only a successful setup queries products; otherwise skusWithSkuDetails keeps its earlier
        // value.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Every id in productIdJPY is asked for as a one-time in-app product.
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.INAPP)
                    .setSkusList(new ArrayList<>(productIdJPY.keySet()))
                    .build();
            billingClient.querySkuDetailsAsync(params, this);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // A failed or empty reply leaves skusWithSkuDetails at its earlier value, which is null on
        // the first load.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                || skuDetailsList == null || skuDetailsList.isEmpty()) {
            Log.w(TAG, "onSkuDetailsResponse: no products, " + billingResult.getDebugMessage());
            return;
        }
        Map<String, SkuDetails> skus = new HashMap<>();
        for (SkuDetails details : skuDetailsList) {
            skus.put(details.getSku(), details);
        }
        // postValue, because the reply may come off the main thread; observers get the map later,
        // on the main thread.
        skusWithSkuDetails.postValue(skus);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only opens the purchase screen; the purchase itself arrives later through
        // onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        Log.d(TAG, "launchBillingFlow: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
        return billingResult.getResponseCode();
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode());
        // A cancel by the user or an error ends here, so nothing is posted or consumed.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        purchaseUpdateEvent.postValue(purchases);
        for (final Purchase purchase : purchases) {
            // Consuming each purchase by its token lets the same product be bought again.
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.consumeAsync(params, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(@NonNull BillingResult result, @NonNull String purchaseToken) {
                    Log.d(TAG, "onConsumeResponse: " + result.getResponseCode() + " " + purchaseToken);
                    // The game hears of a purchase only after its consume succeeds; when the
                    // consume fails, the game is not told, although the purchase was already
                    // posted.
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Reaches the game through the static mGameCanvansActivity field, not
                        // through a lifecycle owner.
                        GameCanvansActivity.mGameCanvansActivity.onPaySuccess(purchase);
                    }
                }
            });
        }
    }
}
