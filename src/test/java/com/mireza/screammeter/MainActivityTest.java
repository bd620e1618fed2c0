/*
 * Drives MainActivity through Robolectric's lifecycle controller and checks its screens,
 * permission requests, ad dialogs, sharing and scream measurement by tapping views and then
 * reading back fragments, toasts, started intents and shown dialogs. Each test builds the activity
 * but starts it itself with start(), so permissions or shadows can be arranged before onCreate
 * runs. After every click or back press the main looper is idled, so posted work finishes before
 * the assertions. Microphone input comes from feed(), which installs a fake recorder source that
 * fills every read with one repeated sample. The static reader and readerCrash fields let tests
 * wait for and inspect the thread that does the reading, and clearSource removes the source after
 * each test.
 */
package com.mireza.screammeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.mireza.screammeter.fragments.SelectSongFragment;
import com.mireza.screammeter.fragments.StartFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The two runtime permissions that launch is expected to request, in this order, with request
     * code 1.
     */
    private static final String MIC = android.Manifest.permission.RECORD_AUDIO;
    private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Built for each test but not started: the activity object exists before onCreate has run, so
     * a test can grant permissions or set shadows and only then call start().
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private final MainActivity activity = controller.get();
    /**
     * Set inside the fake read so tests can join the recording thread; volatile because that
     * thread writes it and the test thread reads it.
     */
    private static volatile Thread reader;
    /**
     * Holds anything thrown uncaught on the reading thread, because such an exception would not
     * fail the test by itself.
     */
    private static volatile Throwable readerCrash;

    @After
    public void clearSource()
    {
        // The audio source lives in static shadow state, so it is removed here to keep one test's
        // samples out of the next test.
        ShadowAudioRecord.clearSource();
    }

    private void start()
    {
        // Runs create, start, postCreate, resume and visible, so the first screen and the
        // permission request happen here.
        controller.setup();
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        // Clicks can post fragment transactions and dialog callbacks; idling the main looper runs
        // them before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back()
    {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertScreen(Class<?> fragment, int background)
    {
        assertTrue(fragment.isInstance(activity.getFragmentManager().findFragmentById(R.id.fragment)));
        // The back image view carries each screen's background, and Robolectric's drawable shadow
        // records which resource id the drawable came from.
        ImageView back = activity.findViewById(R.id.back);
        assertEquals(background, shadowOf(back.getDrawable()).getCreatedFromResId());
    }

    /** Feeds the recorder one 16-bit sample, little-endian, paced as real audio; returns the reads. */
    private static CountDownLatch feed(final int low, final int high)
    {
        // Counts down on each of the first two reads, so awaiting it proves the recorder is being
        // read repeatedly and not just once.
        final CountDownLatch reads = new CountDownLatch(2);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking)
            {
                // Writes low and then high into each byte pair, giving the little-endian sample
                // high*256+low; stopping one byte short keeps an odd size from writing past the
                // range, e.g. size 5 at offset 0 fills bytes 0 to 3 only.
                for (int i = offset; i < offset + size - 1; i += 2)
                {
                    data[i] = (byte) low;
                    data[i + 1] = (byte) high;
                }
                try
                {
                    // About 20 ms per read keeps the read loop from spinning, as a real recorder
                    // blocks while a buffer fills.
                    Thread.sleep(20);
                }
                catch (InterruptedException e)
                {
                    // Sleep clears the interrupt flag when it throws; setting it again keeps an
                    // interrupt meant to end the read loop from being lost.
                    Thread.currentThread().interrupt();
                }
                // Recorded on every read, so after a restart it points at the new reading thread.
                reader = Thread.currentThread();
                reader.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
                {
                    @Override
                    public void uncaughtException(Thread thread, Throwable e)
                    {
                        readerCrash = e;
                    }
                });
                reads.countDown();
                // Returning the full size reports the whole buffer as filled with samples.
                return size;
            }
        });
        return reads;
    }

    /** Taps Start, then measures one scream of the fed sample: the mic is tinted while it records. */
    private void measure(int low, int high) throws InterruptedException
    {
        CountDownLatch reads = feed(low, high);
        click(R.id.start_btn);
        click(R.id.mic_btn);
        // A color filter on the mic button is the sign that recording is on.
        assertNotNull(((ImageView) activity.findViewById(R.id.mic_btn)).getColorFilter());
        // The stop tap waits for two reads, so at least one buffer is measured; the 5 s limit
        // fails the test instead of hanging it.
        assertTrue(reads.await(5, TimeUnit.SECONDS));
        click(R.id.mic_btn);
    }

    @Test
    public void launchShowsStartScreenFullScreenWithAdsAndAsksPermissions()
    {
        start();

        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // The bit test checks only FLAG_FULLSCREEN, so any other window flags may also be set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertScreen(StartFragment.class, R.drawable.background);
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(MIC, STORAGE), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void permissionsAskedOnlyWhenMissing()
    {
        // With the mic granted before launch, storage must be the only permission requested.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        start();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void permissionsAllGrantedAskNothing()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC, STORAGE);
        start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionRationaleShowsToastInsteadOfAsking()
    {
        // With a rationale flagged for storage, the activity is expected to explain by toast and
        // request nothing, not even the mic.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        start();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(activity.getString(R.string.permission_need), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionResultIsGrantedOnlyWhenEveryResultIs()
    {
        start();
        String[] asked = {MIC, STORAGE};
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;

        activity.onRequestPermissionsResult(1, asked, new int[]{granted, granted});
        assertEquals(activity.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(1, asked, new int[]{granted, denied});
        assertEquals(activity.getString(R.string.permission_notgranted), ShadowToast.getTextOfLatestToast());

        // Granting again first resets the latest toast, so the next check proves that an empty
        // result array counts as not granted, rather than reading the earlier toast.
        activity.onRequestPermissionsResult(1, asked, new int[]{granted, granted});
        activity.onRequestPermissionsResult(1, asked, new int[0]);
        assertEquals(activity.getString(R.string.permission_notgranted), ShadowToast.getTextOfLatestToast());

        int toasts = ShadowToast.shownToastCount();
        // Results for any request code other than 1 are ignored, so no toast is added.
        activity.onRequestPermissionsResult(2, asked, new int[]{granted, granted});
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void startScreenButtonsAnimate()
    {
        start();
        // Robolectric doesn't run animations, but the animation set on each view can still be
        // inspected.
        assertTrue(activity.findViewById(R.id.start_btn).getAnimation() instanceof ScaleAnimation);
        assertTrue(activity.findViewById(R.id.more_apps_btn).getAnimation() instanceof ScaleAnimation);
    }

    @Test
    public void startOpensMeterScreen()
    {
        start();
        click(R.id.start_btn);
        assertScreen(SelectSongFragment.class, R.drawable.background_01);
    }

    @Test
    public void moreAppsOpensMarketSearch()
    {
        start();
        click(R.id.more_apps_btn);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://search?q=pub:MireZa", intent.getDataString());

        // no app store to open the link: the tap does nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checking on, an intent that no activity resolves raises
        // ActivityNotFoundException; after this tap the start screen must still be shown.
        click(R.id.more_apps_btn);
        assertScreen(StartFragment.class, R.drawable.background);
    }

    @Test
    public void micMeasuresPeakAsPercent() throws InterruptedException
    {
        start();
        measure(0xFF, 0x3F);

        // 0x3FFF = 16383, 16383 / 325 = 50
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mic_btn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.meter).getVisibility());
        View decor = activity.getWindow().getDecorView();
        // Robolectric doesn't lay views out on its own, so the decor is measured and laid out at
        // 480x800 to give the meter real heights.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        int meter = activity.findViewById(R.id.meter).getHeight();
        assertTrue(meter > 0);
        // meter_bg covers the unfilled part: at 50% a 300 px meter leaves it 150 px tall, within 1
        // px for rounding.
        assertEquals(meter * 50 / 100f, meter - activity.findViewById(R.id.meter_bg).getHeight(), 1f);
        assertEquals("50%", ((TextView) activity.findViewById(R.id.meter_label_text)).getText().toString());
    }

    /** A device whose microphone gives no recorder at any rate. */
    @Implements(AudioRecord.class)
    public static class ShadowNoMic
    {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format)
        {
            // Reporting 0 as the minimum buffer size at every rate leaves the activity no recorder
            // to read, so the result stays 0%.
            return 0;
        }
    }

    /**
     * The config swaps in this shadow for this test only.
     */
    @Test
    @Config(shadows = ShadowNoMic.class)
    public void micWithoutRecorderMeasuresNothing()
    {
        start();
        click(R.id.start_btn);
        click(R.id.mic_btn);
        // The second tap ends a measurement that never read a sample.
        click(R.id.mic_btn);
        assertEquals("0%", ((TextView) activity.findViewById(R.id.meter_label_text)).getText().toString());
    }

    @Test
    public void leavingMidScreamStopsReadingAndReturningMeasuresOn() throws InterruptedException
    {
        start();
        CountDownLatch reads = feed(0xFF, 0x3F);
        click(R.id.start_btn);
        click(R.id.mic_btn);
        assertTrue(reads.await(5, TimeUnit.SECONDS));

        // home: the read ends while away and goes on after
        controller.pause();
        // join returns after 5 s even if the thread still runs, so the isAlive check is what fails
        // the test.
        reader.join(5000);
        assertFalse(reader.isAlive());
        // A louder sample fed only now: 99% after resuming proves that reading restarted, because
        // the 50% sample from before the pause stays below it.
        reads = feed(0x80, 0x7E);
        controller.stop().restart().resume();
        assertTrue(reads.await(5, TimeUnit.SECONDS));
        click(R.id.mic_btn);
        assertEquals("99%", ((TextView) activity.findViewById(R.id.meter_label_text)).getText().toString());

        // back mid-scream: the screen comes back to a fresh measurement
        click(R.id.repeat_btn);
        // Repeat returned to the start screen, so Start opens a fresh meter screen for this
        // scream.
        reads = feed(0xFF, 0x3F);
        click(R.id.start_btn);
        click(R.id.mic_btn);
        assertTrue(reads.await(5, TimeUnit.SECONDS));
        // Back while recording must end the reading thread without an uncaught exception.
        back();
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertNull(readerCrash);
        measure(0xFF, 0x3F);
        // 50% here, not the earlier 99%, shows that the new meter screen starts its peak afresh.
        assertEquals("50%", ((TextView) activity.findViewById(R.id.meter_label_text)).getText().toString());
    }

    @Test
    public void shareSendsResultText() throws InterruptedException
    {
        start();
        // This sample gives 99%, so the shared text must carry the value from this measurement.
        measure(0x80, 0x7E);
        click(R.id.share_btn);

        // 0x7E80 = 32384, 32384 / 325 = 99
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        // The shared text is the result string, the percent and a newline, and then the go string.
        assertEquals(activity.getString(R.string.result) + "99%\n" + activity.getString(R.string.go), intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void repeatReturnsToStartScreen()
    {
        start();
        click(R.id.start_btn);
        click(R.id.repeat_btn);
        assertScreen(StartFragment.class, R.drawable.background);

        // Android's back pops the back stack: no entry may re-add the start screen.
        activity.getFragmentManager().popBackStackImmediate();
        assertScreen(StartFragment.class, R.drawable.background);
    }

    @Test
    public void backLeavesMeterScreenThenTheApp()
    {
        start();
        click(R.id.start_btn);

        // The first back returns from the meter to the start screen without finishing the
        // activity.
        back();
        assertScreen(StartFragment.class, R.drawable.background);
        assertFalse(activity.isFinishing());

        // Nothing is left on the back stack to pop, so the start screen stays shown.
        activity.getFragmentManager().popBackStackImmediate();
        assertScreen(StartFragment.class, R.drawable.background);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsFollowCadence()
    {
        start();
        // count 0: the interstitial; count 1 (the meter screen's view): nothing
        click(R.id.start_btn);
        // getShownDialogs lists every dialog shown since the test began, dismissed ones included,
        // so the count only grows.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // closing it loads the next one, shown at count 2
        ShadowDialog.getLatestDialog().dismiss();
        // Dialog dismiss listeners run from a posted message, so the looper is idled for the close
        // callback to load the next ad.
        shadowOf(Looper.getMainLooper()).idle();
        back();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // that one stays open, so none is loaded: count 3 nothing, count 4 the Wazz ad
        click(R.id.start_btn);
        // Kept so it can be dismissed later; it is the third dialog shown.
        Dialog wazz = ShadowDialog.getLatestDialog();
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        // count 5: nothing
        wazz.dismiss();
        back();
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }
}
