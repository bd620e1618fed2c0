// Stand-in for the Wazz SDK's tracked-activity type, which is not served.
package org.wazzapps.sdk;

public interface WazzTrackedActivity
{
    String getActivityName();
}
