package com.mireza.screammeter.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils
{
    public static void moreGames(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://search?q=pub:MireZa"));
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes a 44-byte header, then the raw buffer, overwriting any existing file. The header
     * declares PCM, mono, 16 bits per sample. IOExceptions are printed, not thrown.
     */
    public static void saveToWav(byte[] buffer, String path, int sampleRate)
    {
        FileOutputStream fos = null;
        // Length fields are little-endian, so a buffer of 1000 bytes gives a data size of E8 03 00 00
        // and a RIFF chunk size (36 more) of 0C 04 00 00.
        byte[] header = {
                // 'RIFF'
                0x52, 0x49, 0x46, 0x46,
                // RIFF chunk size
                (byte) (buffer.length + 36 & 0xFF), (byte) ((buffer.length + 36 >> 8) & 0xFF), (byte) ((buffer.length + 36 >> 16) & 0xFF), (byte) ((buffer.length + 36 >> 24) & 0xFF),
                // WAVE block id
                0x57, 0x41, 0x56, 0x45,
                // 'fmt ' chunk id
                0x66, 0x6d, 0x74, 0x20,
                // chunk size (format)
                16, 0, 0, 0,
                // format (PCM)
                1, 0,
                // num channels
                1, 0,
                // sample rate
                (byte) (sampleRate & 0xFF), (byte) (sampleRate >> 8 & 0xFF), (byte) (sampleRate >> 16 & 0xFF), (byte) (sampleRate >> 24 & 0xFF),
                // byte rate
                (byte) (sampleRate * 2 & 0xFF), (byte) (sampleRate * 2 >> 8 & 0xFF), (byte) (sampleRate * 2 >> 16 & 0xFF), (byte) (sampleRate * 2 >> 24 & 0xFF),
                // block align
                2, 0,
                // bits per sample
                16, 0,
                // "data"
                0x64, 0x61, 0x74, 0x61,
                // data size
                (byte) (buffer.length & 0xFF), (byte) (buffer.length >> 8 & 0xFF), (byte) (buffer.length >> 16 & 0xFF), (byte) (buffer.length >> 24 & 0xFF)
        };

        try
        {
            File file = new File(path);
            if (!file.exists()) file.createNewFile();
            file.setWritable(true);

            fos = new FileOutputStream(file);

            fos.write(header);
            fos.write(buffer);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // fos is still null if the file could not be opened. The resulting exception is
                // caught here.
                fos.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
