// Stand-in for the Google Mobile Ads interstitial, which is not served and whose network can't be
// reached: loading makes a placeholder ready, showing puts it up as a plain dialog and uses it up,
// and closing that dialog calls the listener's onAdClosed.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class InterstitialAd
{
    private final Context context;
    private String adUnitId;
    private AdListener adListener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context)
    {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener)
    {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request)
    {
        loaded = true;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void show()
    {
        loaded = false;
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage("Interstitial ad " + adUnitId).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface d)
            {
                adListener.onAdClosed();
            }
        });
        dialog.show();
    }
}
