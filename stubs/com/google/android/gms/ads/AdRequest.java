/*
 * Stand-in for the ad network's AdRequest: no ad service is behind it, so a request carries
 * nothing and goes nowhere.
 */
package com.google.android.gms.ads;

public class AdRequest
{
    public static class Builder
    {
        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
