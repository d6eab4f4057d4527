/*
 * Wraps Play Billing for one in-app product and reports to a listener whether it is owned.
 * Construction starts the connection; on a successful connection the component replays any
 * deferred purchase request, then queries existing purchases. That query result and live purchase
 * updates both go through onPurchasesUpdated, which turns an OK response into a premium true or
 * false callback. A purchase requested before the client is ready, or while the activity is below
 * STARTED, is remembered in startBillingAsap and retried on connection or on resume. The
 * connection is ended when the activity is destroyed, which requires registering the instance as a
 * lifecycle observer.
 */
package at.trycatch.distance.component;

import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class PurchaseComponent implements LifecycleObserver, PurchasesUpdatedListener {

    private static final String TAG = "PurchaseComponent";

    private PremiumStatusChangedListener callback;

    private BillingClient billingClient;

    private final AppCompatActivity activity;

    private boolean startBillingAsap;

    public PurchaseComponent(AppCompatActivity activity, PremiumStatusChangedListener callback) {
        this.activity = activity;
        this.callback = callback;

        startBillingClient();
    }

    /**
     * Starts the billing client.
     */
    private void startBillingClient() {
        // Set up the billing client. Use injected activity for this.
        billingClient = BillingClient.newBuilder(activity).setListener(this).build();

        // To display the purchase sheet dialogue, we first start the billing client.
        // Once the response was received, we look for purchases.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponse) {
                Log.d(TAG, "The billing client is connected with response " + billingResponse);
                // Any other setup response leaves the client unready. A deferred purchase then
                // stays pending and no premium status is reported.
                if (billingResponse == BillingClient.BillingResponse.OK) {
                    // Replays a purchase requested before connection. startPurchase checks the
                    // lifecycle again and may defer once more if the activity is not started.
                    if (startBillingAsap) {
                        startPurchase();
                    }

                    // The BillingClient is ready. We can now query purchases.
                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    // Routing the initial query through the update handler keeps a single rule for
                    // deciding premium status.
                    onPurchasesUpdated(result.getResponseCode(), result.getPurchasesList());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "The billing client has disconnected.");
            }
        });
    }

    /**
     * Show the purchase screen. Launches the billing flow.
     */
    public void startPurchase() {
        // Launching a flow needs a connected client and a visible activity. For example, a tap
        // that arrives before setup finishes is deferred here and launched from
        // onBillingSetupFinished.
        if (!billingClient.isReady() || !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            // Set a flag, that the billing should start upon connection receipt.
            startBillingAsap = true;
            return;
        }
        // Clearing the flag stops the next resume from launching a second flow.
        startBillingAsap = false;

        // We specify the ID of the driving time unlock product.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku("driving_time_unlock_v1")
                .setType(BillingClient.SkuType.INAPP)
                .build();

        billingClient.launchBillingFlow(activity, flowParams);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void startBillingIfRequired() {
        // At resume the activity is at least STARTED, so a request deferred for lifecycle reasons
        // can now launch.
        if (billingClient.isReady() && startBillingAsap) {
            startPurchase();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void stopBillingClient() {
        // Only a ready client is disconnected; a client that never connected is left alone.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    @Override
    public void onPurchasesUpdated(@BillingClient.BillingResponse int responseCode, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "Purchases updated. Response: " + responseCode);

        // Non-OK responses, including a cancelled flow, produce no callback, so the listener keeps
        // its previous status.
        if (responseCode != BillingClient.BillingResponse.OK) {
            return;
        }

        // An OK response with no list is treated as owning nothing.
        if (purchases == null) {
            handlePremiumStatus(false);
            return;
        }

        boolean premiumEnabled = false;
        // Premium is true if any purchase carries the product SKU, regardless of how many
        // purchases there are or their order.
        for (Purchase purchase : purchases) {
            Log.d(TAG, "Found purchase: " + purchase.getSku());
            if (purchase.getSku().equals("driving_time_unlock_v1")) {
                premiumEnabled = true;
            }
        }

        handlePremiumStatus(premiumEnabled);
    }

    private void handlePremiumStatus(boolean premiumEnabled) {
        if (callback != null) {
            callback.onPremiumStatusChanged(premiumEnabled);
        }
    }

    public interface PremiumStatusChangedListener {
        void onPremiumStatusChanged(boolean premium);
    }
}
