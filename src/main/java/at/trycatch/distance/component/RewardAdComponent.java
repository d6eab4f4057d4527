package at.trycatch.distance.component;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import at.trycatch.distance.R;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.material.snackbar.Snackbar;

/**
 * Shows an upgrade dialog that offers either buying, which is forwarded to the callback, or
 * watching a rewarded video ad. Opening the dialog starts loading an ad. Choosing the ad shows it
 * at once if it is loaded; otherwise a flag makes it show when loading completes. Pausing the
 * activity clears that flag, so an ad does not pop up after the user has left. A granted reward is
 * reported through onRewardCompleted. The constructor requires a view with id cl_root in the
 * activity's current layout, so it must run after the content view is set.
 */
public class RewardAdComponent implements LifecycleObserver, RewardedVideoAdListener {

    private final RewardAdCallback mCallback;

    private final RewardedVideoAd mRewardAd;
    private final Activity mActivity;

    private boolean showAdUponLoading = false;

    public RewardAdComponent(Activity activity, RewardAdCallback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
        // Ads are initialised with the app id from string resources before the rewarded instance
        // is obtained.
        MobileAds.initialize(activity, activity.getString(R.string.key_ads_app_id));

        mRewardAd = MobileAds.getRewardedVideoAdInstance(activity);
        mRewardAd.setRewardedVideoAdListener(this);

        // The Snackbar shown while an ad loads is anchored to this view, so its absence is
        // rejected at construction rather than on tap.
        if (activity.findViewById(R.id.cl_root) == null) {
            throw new RuntimeException("The activity needs to have a layout with id cl_root.");
        }
    }

    public void showDialog() {
        // Loading starts as soon as the dialog opens, so the ad may be ready by the time the user
        // chooses it.
        loadAd();

        View view = mActivity.getLayoutInflater().inflate(R.layout.dialog_upgrade, null);

        TextView messageTextView = view.findViewById(R.id.tvMessage);

        AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setView(view)
                .show();

        // The message is formatted with 12 as its argument.
        messageTextView.setText(mActivity.getString(R.string.dialog_upgrade_message, 12L));

        view.findViewById(R.id.tvPurchase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onPurchaseRequested();

                dialog.dismiss();
            }
        });

        view.findViewById(R.id.tvAd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either shows the loaded ad or arms the flag that onRewardedVideoAdLoaded checks.
                showAd();
                dialog.dismiss();

                Snackbar.make(mActivity.findViewById(R.id.cl_root),
                        R.string.ad_loading, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    private void loadAd() {
        mRewardAd.loadAd(mActivity.getString(R.string.key_ads_reward_id), getAdRequest());
    }

    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    private void showAd() {
        if (mRewardAd.isLoaded()) {
            mRewardAd.show();
        } else {
            // Show the ad upon loading completion.
            showAdUponLoading = true;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void doNotShowAdUponLoading() {
        // Called at pause, so a load that finishes while the activity is in the background does
        // not show the ad.
        showAdUponLoading = false;
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // The flag is reset after every load, so later loads triggered by showDialog do not
        // auto-show unless the user asks again.
        if (showAdUponLoading) {
            mRewardAd.show();
        }
        showAdUponLoading = false;
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Only the reward event reaches the callback; closing the ad early gives no notification
        // here.
        mCallback.onRewardCompleted();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    public interface RewardAdCallback {
        void onRewardCompleted();
        void onPurchaseRequested();
    }
}
