/*
 * Builds the shared state the tests start from. freshDevice wipes the library's static singletons
 * by reflection, so each test sees a first run. One licence server is started per JVM and reused,
 * and licence files and NV21 barcode frames are written for decoding. freshDevice must run before
 * any CodeUtils or DecoderManager is built, because the fields it clears hold their cached
 * instances and contexts.
 */
package com.symefen;

import android.content.Context;
import android.os.Build;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.symefen.codelib.decoder.CodeUtils;
import com.symefen.codelib.utils.LicenseConfigUtils;
import com.symefen.stubs.LicenseServerStub;
import com.symefen.stubs.ShadowDecoderNative;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Shared set-up: fresh singletons, a device identity, a licence file and barcode frames. */
public final class TestSupport {
    /**
     * Pairs of class name and static field that freshDevice sets to null; a renamed class or field
     * makes freshDevice throw ClassNotFoundException or NoSuchFieldException, so this list must
     * follow the library.
     */
    private static final String[][] SINGLETONS = {
            {"com.symefen.codelib.decoder.DecoderManager", "instance"},
            {"com.symefen.codelib.decoder.BarcodeDecoder", "instance"},
            {"com.symefen.codelib.decoder.CodeFormatStore", "instance"},
            {"com.symefen.codelib.decoder.CodeFormatManager", "instance"},
            {"com.symefen.codelib.decoder.Decoder", "instance"},
            {"com.symefen.codelib.decoder.CodeUtils", "appContext"},
            {"com.symefen.codelib.utils.LicenseManager", "instance"},
            {"com.symefen.codelib.utils.LicenseHelper", "appContext"},
            {"com.symefen.codelib.util.LicenseManager", "appContext"},
            {"com.symefen.codelib.utils.BeepPlayer", "instance"},
            {"com.symefen.codelib.util.BeepPlayer", "instance"},
            {"com.symefen.codelib.util.DeviceIds", "instance"}};

    /**
     * Static, so the server lives across tests in the same JVM; nothing here stops it.
     */
    private static LicenseServerStub server;

    private TestSupport() {
    }

    /** The licence-server stand-in of this run, with the licence client pointed at it. */
    public static LicenseServerStub licenceServer() throws IOException {
        // Started lazily; later calls reuse the same server and leave the configured URL alone.
        if (server == null) {
            server = new LicenseServerStub();
            LicenseConfigUtils.setServerUrl(server.url());
        }
        return server;
    }

    /** Forgets the singletons and the licence of an earlier test; sets a serial and a stored MAC. */
    public static void freshDevice() throws Exception {
        for (String[] singleton : SINGLETONS) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            // For static fields the instance argument is ignored, so null serves as both target
            // and value.
            field.set(null, null);
        }
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "ABC1234");
        ShadowDecoderNative.reset();
        // commit writes synchronously, so the stored MAC is present before the test continues.
        RuntimeEnvironment.getApplication().getSharedPreferences("database", Context.MODE_PRIVATE)
                .edit().putString("mac", "aa:bb:cc:dd:ee:ff").commit();
    }

    /** A licence file of 128 bytes, named through CodeUtils.setLicPathName. */
    public static File licenceFile() throws IOException {
        File dir = Files.createTempDirectory("lic").toFile();
        File file = new File(dir, "reserve2");
        byte[] data = new byte[128];
        Arrays.fill(data, (byte) 7);
        Files.write(file.toPath(), data);
        CodeUtils.setLicPathName(dir.getPath(), "reserve2");
        return file;
    }

    /** Polls every 20 ms, for at most 5 s, until another thread has made done true. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 250 checks 20 ms apart, 5 s in total. It returns quietly on timeout, so callers
        // must still assert the condition.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    /** An NV21 frame of width x height holding the barcode on white, its chroma grey. */
    public static byte[] frame(String text, BarcodeFormat format, int width, int height)
            throws WriterException {
        // The code is drawn at three quarters of the frame, e.g. 480x360 in 640x480, leaving a
        // white margin around it.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width * 3 / 4,
                height * 3 / 4);
        // Luma plane plus chroma; every chroma byte stays 128, neutral grey.
        byte[] yuv = new byte[width * height * 3 / 2];
        Arrays.fill(yuv, (byte) 128);
        // Offsets come from the matrix's actual size; a 480-wide matrix in 640 gives (640-480)/2 =
        // 80.
        int left = (width - matrix.getWidth()) / 2;
        int top = (height - matrix.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int mx = x - left;
                int my = y - top;
                // Pixels outside the matrix stay white; set bits inside it become luma 0.
                boolean black = mx >= 0 && my >= 0 && mx < matrix.getWidth()
                        && my < matrix.getHeight() && matrix.get(mx, my);
                yuv[y * width + x] = (byte) (black ? 0 : 255);
            }
        }
        return yuv;
    }
}
