/*
 * Stand-in for the ad network's interstitial: no ad service is behind it, so an interstitial is
 * never loaded and show() has nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
    public InterstitialAd(Context context)
    {
    }

    /**
     * Ignored here; the real class keeps this ID for loadAd.
     */
    public void setAdUnitId(String adUnitId)
    {
    }

    public void loadAd(AdRequest adRequest)
    {
    }

    public boolean isLoaded()
    {
        return false;
    }

    public void show()
    {
    }
}
