/*
 * Stand-in for the ad network, which is not rebuilt here: it shows no ads and its interstitial
 * is never ready. hideAd hides the container it was given.
 */
package com.garlerix.WW2soldiersuit;

import android.app.Activity;
import android.view.View;

public class AdManager {

    private final View adContainer;
    private boolean adShown = false;

    public AdManager(Activity activity, View adContainer) {
        this.adContainer = adContainer;
    }

    public void init() {
    }

    public boolean isAdShown() {
        return adShown;
    }

    public void setAdShown(boolean shown) {
        adShown = shown;
    }

    public void setAdEnabled(boolean enabled) {
    }

    public void hideAd() {
        adContainer.setVisibility(View.GONE);
    }

    public boolean isInterstitialReady() {
        return false;
    }

    public void showAnyInterstitial(boolean force) {
    }

    public void handleConfigurationChanged() {
    }

    public void start() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void destroy() {
    }
}
