/*
 * Measures the loudest sound during a tap-to-start, tap-to-stop recording. The first tap finds a
 * recorder and starts a thread that reads PCM and keeps the largest sample in max. The second tap
 * ends that loop and shows max scaled to 0–100 as a bar and label, and share sends the same
 * percent as text. onPause ends the loop and stops the recorder, onResume restarts it if a
 * measurement is open, and onStop releases and drops it. isReading and max are shared between the
 * UI thread and the reader thread.
 */
package com.mireza.screammeter.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mireza.screammeter.AutoResizeTextView;
import com.mireza.screammeter.InteractiveImageView;
import com.mireza.screammeter.R;

public class SelectSongFragment extends BaseFragment
{
    public static final String ID = "SelectSongFragment";
    public static final String LOG_TAG = SelectSongFragment.class.getSimpleName();

    /**
     * Bytes per read, so each pass holds 2048 16-bit samples.
     */
    public static final int BUF_SIZE = 4096;

    /**
     * findAudioRecord tries these in this order and keeps the first that works.
     */
    private static int[] mSampleRates = new int[]{11025, 8000, 22050, 44100};

    /**
     * Written on the UI thread and polled by the reader loop. volatile lets the loop see it
     * cleared.
     */
    private volatile boolean isReading = false;
    /**
     * false means the next tap starts recording, and true means it stops and shows the result.
     */
    private boolean isChecked = false;
    /**
     * Peak sample since the view was set up, at most 32767 for 16-bit data. Only initViews resets
     * it, so a pause and resume keeps the earlier peak.
     */
    private volatile int max = 0;

    private AudioRecord audioRecord;

    private InteractiveImageView recBtn;
    private InteractiveImageView shareBtn;
    private InteractiveImageView repeatBtn;

    private View meter;
    private View meterBg;
    private AutoResizeTextView meterText;

    /**
     * The background view gets weight 100 - percent. For example, 60 gives it weight 40, so its
     * share of a weighted LinearLayout shrinks as percent grows.
     */
    public void setMeterProgress(int percent)
    {
        meterBg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 100 - percent));

        meterText.setText(percent + "%");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);

        // Runs on every view creation, including each return from the start screen.
        getBaseActivity().showAd();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_select, container, false);
    }

    /**
     * Retries the lookup if no recorder is held, and records nothing if none is found. The read
     * loop runs on its own thread until stopRecording clears isReading, then stops the recorder
     * there.
     */
    private void startRecording()
    {
        if (audioRecord == null)
        {
            Log.d(LOG_TAG, "another try to findRec");

            audioRecord = findAudioRecord();
        }

        if (audioRecord == null) return;

        audioRecord.startRecording();

        // Set before the thread starts, so its first loop test sees true.
        isReading = true;

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (audioRecord != null)
                {
                    byte[] myBuffer = new byte[BUF_SIZE];

                    while (isReading)
                    {
                        audioRecord.read(myBuffer, 0, BUF_SIZE);

                        // 16-bit samples, little-endian byte pairs
                        for (int i = 0; i < BUF_SIZE - 1; i += 2)
                        {
                            // Example: bytes 0x10, 0x01 give 16 + 1*256 = 272. The high byte is
                            // signed, so 0x00, 0xFF gives -256, and negative swings never raise
                            // max.
                            int v = (myBuffer[i] & 255) + myBuffer[i + 1] * 256;

                            if (max < v) max = v;
                        }

                        Log.d(LOG_TAG, "max: " + max);
                    }

                    // Leaving the screen may already have released and dropped the recorder.
                    try
                    {
                        audioRecord.stop();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }).start();
    }


    private void stopRecording()
    {
        // Only clears the flag. The reader finishes its current read, leaves the loop and stops
        // the recorder itself.
        isReading = false;
    }

    public void share()
    {
        // Integer division turns the peak into a percent: 16250 gives 50, and 32767 gives 100.
        int m = max / 325;
        if (m > 100) m = 100;

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.result) + m + "%\n" + getString(R.string.go));
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    public void initViews(View view)
    {
        repeatBtn = view.findViewById(R.id.repeat_btn);
        repeatBtn.setOnClickListener(new InteractiveImageView.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Replaced without a back-stack entry, matching MainActivity.onBackPressed.
                getBaseActivity().setFragment(StartFragment.ID, false);
            }
        });

        shareBtn = view.findViewById(R.id.share_btn);
        shareBtn.setOnClickListener(new InteractiveImageView.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                share();
            }
        });

        recBtn = view.findViewById(R.id.mic_btn);
        recBtn.setOnClickListener(new InteractiveImageView.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!isChecked)
                {
                    // Replaces any held recorder with a fresh lookup. startRecording retries only
                    // if this gives null.
                    audioRecord = findAudioRecord();

                    recBtn.setColorFilter(Color.argb(100, 255, 0, 0));

                    startRecording();
                }
                else
                {
                    stopRecording();

                    recBtn.setColorFilter(Color.TRANSPARENT);
                    // After a result the button is hidden, and repeat_btn goes back to the start
                    // screen for another try.
                    recBtn.setVisibility(View.INVISIBLE);

                    meter.setVisibility(View.VISIBLE);

                    int m = max / 325;
                    if (m > 100) m = 100;

                    setMeterProgress(m);
                }

                // Toggled after either branch, so the taps alternate between start and stop.
                isChecked = !isChecked;
            }
        });

        meter = view.findViewById(R.id.meter);
        meterBg = view.findViewById(R.id.meter_bg);
        meterText = view.findViewById(R.id.meter_label_text);

        // The fragment instance is reused across screens, so the peak and tap state start over
        // with each new view.
        max = 0;
        isChecked = false;
    }

    /**
     * Tries each rate in order, mono before stereo, 16-bit only. Returns the first recorder that
     * reaches STATE_INITIALIZED, releasing the others, or null if none does. Exceptions from a
     * combination are printed and the next one is tried.
     */
    public AudioRecord findAudioRecord()
    {
        Log.d(LOG_TAG, "findAudioRecord");

        for (int rate : mSampleRates)
        {
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT})
            {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO})
                {
                    try
                    {
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                        // An unsupported rate and channel pair makes getMinBufferSize return
                        // ERROR_BAD_VALUE, and that pair is skipped.
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE)
                        {
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, bufferSize);

                            // The recorder is returned unstarted, and startRecording starts it.
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) return recorder;

                            recorder.release();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    /**
     * Ends the read loop; onResume starts it again if a measurement is still open. Catching
     * Exception also covers a null audioRecord or a recorder that was never started.
     */
    @Override
    public void onPause()
    {
        stopRecording();
        try
        {
            audioRecord.stop();
        }
        catch (Exception e)
        {
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reads again with the held recorder, or finds a new one if onStop released it.
        if (isChecked) startRecording();
    }

    /**
     * The recorder is released here and dropped, so startRecording looks for a new one. Any
     * exception, including one from a null audioRecord, is ignored.
     */
    @Override
    public void onStop()
    {
        try
        {
            audioRecord.release();
            audioRecord = null;
        }
        catch (Exception e)
        {
        }
        // Called after the release, whether or not it threw.
        super.onStop();
    }
}
