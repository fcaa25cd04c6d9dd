/*
 * A stand-in for the ad service that a build with an ad SDK fills in (com.quasavo.mtestm.util.AdPresentHelper;
 * ad services are not rebuilt here): it has no ads. Splash and interstitial ads are not enabled, a splash or
 * reward ad answers with its listener's failure callback (never rewarded), and a banner or express ad stays
 * empty (their listeners have only a close callback, which is the user's).
 */
package com.quasavo.mtestmen;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasavo.mtestm.listenerinterface.BannerAdListener;
import com.quasavo.mtestm.listenerinterface.ExpressAdListener;
import com.quasavo.mtestm.listenerinterface.InterstitialADListener;
import com.quasavo.mtestm.listenerinterface.RewardAdListener;
import com.quasavo.mtestm.listenerinterface.SplashAdListener;
import com.quasavo.mtestm.util.AdPresentHelper;

public class NoAdPresentHelper extends AdPresentHelper {

    @Override
    public boolean SplashAdEnabled() {
        return false;
    }

    @Override
    public void PresentSplashAd(Activity activity, int position, ViewGroup container, TextView skipView,
                                SplashAdListener listener) {
        listener.onADFailed();
    }

    @Override
    public void destroySplashAd() {
    }

    @Override
    public void PresentRewardAd(Activity activity, int position, RewardAdListener listener) {
        listener.onADRewardFailed();
    }

    @Override
    public boolean InterstitialAdEnabled(int position) {
        return false;
    }

    @Override
    public void PresentInterstitialAd(Activity activity, int position, InterstitialADListener listener) {
    }

    @Override
    public void destroyInterstitialAd() {
    }

    @Override
    public void PresentBannerAd(Activity activity, int position, ViewGroup container, BannerAdListener listener) {
    }

    @Override
    public void destroyBannerAd() {
    }

    @Override
    public void PresentExpressAd(Activity activity, int position, ViewGroup container, ExpressAdListener listener) {
    }

    @Override
    public void destroyExpressAd() {
    }
}
