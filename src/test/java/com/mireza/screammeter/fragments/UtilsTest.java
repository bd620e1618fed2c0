/*
 * Checks that saveToWav writes a 44-byte WAV header followed by the raw bytes unchanged, and that
 * a path inside a folder that doesn't exist writes nothing and throws nothing.
 */
package com.mireza.screammeter.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class UtilsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void saveToWavWritesHeaderThenData() throws Exception
    {
        byte[] data = new byte[1000];
        Arrays.fill(data, (byte) 7);
        File file = new File(folder.getRoot(), "scream.wav");

        Utils.saveToWav(data, file.getPath(), 11025);

        byte[] wav = Files.readAllBytes(file.toPath());
        // 44 header bytes plus the 1000 data bytes.
        assertEquals(1044, wav.length);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        // RIFF size 1036 = 0C 04 00 00, 11025 = 11 2B 00 00, byte rate 22050 = 22 56 00 00,
        // block align 2 and data size 1000 = E8 03 00 00, little-endian
        assertArrayEquals(new byte[]{0x0C, 4, 0, 0}, Arrays.copyOfRange(wav, 4, 8));
        assertArrayEquals(new byte[]{0x11, 0x2B, 0, 0}, Arrays.copyOfRange(wav, 24, 28));
        // The byte rate is twice the sample rate, which matches a block align of 2 bytes per
        // frame.
        assertArrayEquals(new byte[]{0x22, 0x56, 0, 0, 2, 0}, Arrays.copyOfRange(wav, 28, 34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertArrayEquals(new byte[]{(byte) 0xE8, 3, 0, 0}, Arrays.copyOfRange(wav, 40, 44));
        // The data follows the header byte for byte.
        assertArrayEquals(data, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void saveToWavIntoMissingFolderWritesNothingAndDoesNotThrow()
    {
        // TemporaryFolder creates only its root, so the missing subfolder makes opening the file
        // fail.
        File file = new File(folder.getRoot(), "missing/scream.wav");

        Utils.saveToWav(new byte[4], file.getPath(), 8000);

        assertFalse(file.exists());
    }
}
