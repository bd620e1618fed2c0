// Stand-in for the Google Mobile Ads listener, which is not served: InterstitialAd calls it when its
// placeholder closes.
package com.google.android.gms.ads;

public class AdListener
{
    public void onAdClosed()
    {
    }
}
