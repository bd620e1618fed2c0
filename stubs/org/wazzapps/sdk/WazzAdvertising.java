// Stand-in for the Wazz SDK's advertising, which is not served and whose network can't be reached:
// loading makes a placeholder ad ready, and showing puts it up as a plain dialog and uses it up.
package org.wazzapps.sdk;

import android.app.Activity;
import android.app.AlertDialog;

public class WazzAdvertising
{
    private final Activity activity;
    private boolean ready;

    public WazzAdvertising(Activity activity)
    {
        this.activity = activity;
    }

    public void loadAd()
    {
        ready = true;
    }

    public boolean isAdReady()
    {
        return ready;
    }

    public void showAd()
    {
        ready = false;
        new AlertDialog.Builder(activity).setMessage("Wazz ad").show();
    }
}
