/*
 * Hosts two screens in one container and switches them with setFragment, which also swaps the
 * background image to match. SelectSongFragment calls back into showAd and setFragment. onCreate
 * builds both fragments once and shows the start screen. It then starts loading a WazzAdvertising
 * ad, an interstitial and a banner, and asks for microphone and storage permissions. The
 * interstitial is requested again after each close, so a later showAd can find one loaded.
 * Pressing back on the select screen shows an ad and returns to the start screen instead of
 * leaving the activity.
 */
package com.mireza.screammeter;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mireza.screammeter.fragments.SelectSongFragment;
import com.mireza.screammeter.fragments.StartFragment;

import java.util.ArrayList;

import org.wazzapps.sdk.WazzAdvertising;
import org.wazzapps.sdk.WazzTrackedActivity;

public class MainActivity extends Activity implements WazzTrackedActivity
{
    /**
     * Created in onCreate. Its listener requests a new ad each time one is closed.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Only ever incremented, never reset. Its value picks which ad, if any, showAd tries.
     */
    private int showAdCalls = 0;
    /**
     * Overwritten by requestPermission with the id it sends. onRequestPermissionsResult handles
     * only results whose code matches it.
     */
    private int REQUEST_PERMISSION_CODE = 1;

    private ImageView back;

    /**
     * Both fragments are created once in onCreate, and every setFragment call reuses these same
     * instances.
     */
    private SelectSongFragment selectSongFragment;
    private StartFragment startFragment;

    private WazzAdvertising wazzAdvertising;

    /**
     * showAdCalls counts calls to this method. Counts 4, 8, 12… show the Wazz ad if it is ready.
     * Other even counts (0, 2, 6, 10…) show the interstitial if it is loaded. Odd counts show
     * nothing. The counter advances even when no ad is ready.
     */
    public void showAd()
    {
        if (showAdCalls % 4 == 0 && showAdCalls > 1)
        {
            if (wazzAdvertising.isAdReady()) wazzAdvertising.showAd();
        }
        else
        {
            if (showAdCalls % 2 == 0)
            {
                if (mInterstitialAd != null && mInterstitialAd.isLoaded()) mInterstitialAd.show();
            }
        }

        showAdCalls++;
    }

    @Override
    public String getActivityName()
    {
        return "MainActivity";
    }

    /**
     * The background is set before the swap. An ID that matches no case leaves the transaction
     * empty, but it is still committed, and put on the back stack if asked.
     */
    public void setFragment(String fragmentID, boolean addToBackStack)
    {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        switch (fragmentID)
        {
            case StartFragment.ID:
            {
                back.setImageResource(R.drawable.background);

                transaction.replace(R.id.fragment, startFragment);

                break;
            }
            case SelectSongFragment.ID:
            {
                back.setImageResource(R.drawable.background_01);

                transaction.replace(R.id.fragment, selectSongFragment);

                break;
            }
        }

        // A null name means the entry carries no tag.
        if (addToBackStack) transaction.addToBackStack(null);

        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Requesting a window feature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        // Must be found before the setFragment call below, which sets its image.
        back = findViewById(R.id.back);

        // Create an InterstitialAd for the entire activity
        mInterstitialAd = new InterstitialAd(this);

        // Set the ad unit ID for the InterstitialAd
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial));
        mInterstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdClosed()
            {
                requestNewInterstitial();
            }
        });

        // Both must exist before setFragment or onBackPressed use them.
        startFragment = new StartFragment();
        selectSongFragment = new SelectSongFragment();

        // false, so the first screen is not on the back stack and back from it falls through to
        // the default.
        setFragment(StartFragment.ID, false);

        wazzAdvertising = new WazzAdvertising(this);
        wazzAdvertising.loadAd();

        requestNewInterstitial();

        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("20B0778B9C09A3DC833971CA0A3C0DA2")
                .build();
        mAdView.loadAd(adRequest);

        // Nothing is requested if both permissions are already granted.
        requestPermStart(new String[]{android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    /**
     * Called once at start and again after every close. Each call starts a new load, so showAd
     * skips the interstitial until it is loaded.
     */
    public void requestNewInterstitial()
    {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("20B0778B9C09A3DC833971CA0A3C0DA2")
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void onBackPressed()
    {
        // Only while the select screen is shown does back stay in the activity. It replaces that
        // screen without a back-stack entry.
        if (selectSongFragment.isVisible())
        {
            showAd();
            setFragment(StartFragment.ID, false);
        }
        else super.onBackPressed();
    }

    /**
     * Stops at the first permission not granted. If there is one, the whole array goes to
     * requestPermission with id 1, which filters it again.
     */
    public void requestPermStart(String permissions[])
    {
        boolean requestPerm = false;
        for (int i = 0; i < permissions.length; i++)
        {
            if (ActivityCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED)
            {
                requestPerm = true;
                break;
            }
            else requestPerm = false;
        }

        if (requestPerm) requestPermission(permissions, 1);
    }

    /**
     * If any missing permission needs a rationale, it only shows a toast and requests nothing this
     * time. Otherwise it requests just the missing ones, and an empty list returns without a
     * request.
     */
    private void requestPermission(String permission[], int requestID)
    {
        REQUEST_PERMISSION_CODE = requestID;

        boolean requestRationale = false;

        ArrayList<String> requestPermArray = new ArrayList<>();

        for (int i = 0; i < permission.length; i++)
        {
            if (ActivityCompat.checkSelfPermission(this, permission[i]) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermArray.add(permission[i]);
            }
        }

        final String requestPerm[] = requestPermArray.toArray(new String[requestPermArray.size()]);

        if (requestPerm.length > 0)
        {
            for (int i = 0; i < requestPerm.length; i++)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, requestPerm[i]))
                {
                    requestRationale = true;
                    break;
                }
                else requestRationale = false;
            }

            if (requestRationale) Toast.makeText(this, R.string.permission_need, Toast.LENGTH_SHORT).show();
            else ActivityCompat.requestPermissions(this, requestPerm, requestID);
        }
        else return;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Results carrying other codes go to the base class.
        if (requestCode == REQUEST_PERMISSION_CODE)
        {
            boolean permState = false;

            // permState ends true only if every entry is granted. For example, [GRANTED, DENIED]
            // breaks at the second entry and gives false. An empty array, as when the request is
            // cancelled, also gives false and the not-granted toast.
            for (int i = 0; i < grantResults.length; i++)
            {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) permState = true;
                else
                {
                    permState = false;
                    break;
                }
            }

            if (permState) Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show();
            else Toast.makeText(this, R.string.permission_notgranted, Toast.LENGTH_SHORT).show();

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
            }
            else
            {
                // Permission Denied
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
