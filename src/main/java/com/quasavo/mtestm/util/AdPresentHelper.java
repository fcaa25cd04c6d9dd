package com.quasavo.mtestm.util;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasavo.mtestm.listenerinterface.BannerAdListener;
import com.quasavo.mtestm.listenerinterface.ExpressAdListener;
import com.quasavo.mtestm.listenerinterface.InterstitialADListener;
import com.quasavo.mtestm.listenerinterface.RewardAdListener;
import com.quasavo.mtestm.listenerinterface.SplashAdListener;

/**
 * Third-party ads, filled in by the flavour that ships an ad SDK (Globals.adPresentHelper). The int
 * argument of each Present method says which screen asks for the ad.
 */
public abstract class AdPresentHelper {

    public abstract boolean SplashAdEnabled();

    /**
     * Shows a full-screen ad in container; skipView is the skip button the ad counts down on.
     */
    public abstract void PresentSplashAd(Activity activity, int position, ViewGroup container, TextView skipView,
                                         SplashAdListener listener);

    public abstract void destroySplashAd();

    public abstract void PresentRewardAd(Activity activity, int position, RewardAdListener listener);

    public abstract boolean InterstitialAdEnabled(int position);

    public abstract void PresentInterstitialAd(Activity activity, int position, InterstitialADListener listener);

    public abstract void destroyInterstitialAd();

    public abstract void PresentBannerAd(Activity activity, int position, ViewGroup container, BannerAdListener listener);

    public abstract void destroyBannerAd();

    public abstract void PresentExpressAd(Activity activity, int position, ViewGroup container, ExpressAdListener listener);

    public abstract void destroyExpressAd();
}
