/*
 * Drives the example end to end under Robolectric. It turns the image named by the example.image
 * property into one NV21 preview frame, points the licence client at a local LicenseServerStub and
 * sets a device serial. It then starts ScanExampleActivity, reaches its camera by reflection and
 * feeds the frame three times, half a second apart. For eight more seconds it drains the main
 * looper so posted callbacks can run, then tears down the activity and the server.
 */
package com.symefen.example;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;

import com.symefen.codelib.utils.LicenseConfigUtils;
import com.symefen.stubs.LicenseServerStub;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The host side of the example: a device, the licence server stand-in, and a camera fed an image. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    @Test
    public void run() throws Exception {
        byte[] frame = nv21(ImageIO.read(new File(System.getProperty("example.image"))));
        LicenseServerStub server = new LicenseServerStub();
        // Must come before the activity starts, because onCreate requests activation at once.
        LicenseConfigUtils.setServerUrl(server.url());
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "ABC1234");

        ActivityController<ScanExampleActivity> controller =
                Robolectric.buildActivity(ScanExampleActivity.class).setup();
        // The camera is a private field of Preview; invoking its shadow's preview callback
        // simulates a camera frame.
        Camera camera = ReflectionHelpers.getField(controller.get().preview, "camera");
        for (int i = 0; i < 3; i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(500);
        }
        // Callbacks posted to the main thread run only when the looper is idled, so sleeping alone
        // would print nothing.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        controller.pause().stop().destroy();
        server.stop();
    }

    /** The image's luminance, scaled to fit WIDTH x HEIGHT on white, with grey chroma. */
    private static byte[] nv21(BufferedImage image) {
        // NV21 size is a full-resolution luma plane plus half as much again for chroma:
        // 640*480*3/2 = 460800 bytes.
        byte[] yuv = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(yuv, (byte) 128);
        Arrays.fill(yuv, 0, WIDTH * HEIGHT, (byte) 255);
        // Keeps the aspect ratio: a 1280x480 image gives min(0.5, 1.0) = 0.5, so a 640x240 picture
        // centred vertically on white.
        double scale = Math.min((double) WIDTH / image.getWidth(),
                (double) HEIGHT / image.getHeight());
        int w = (int) (image.getWidth() * scale);
        int h = (int) (image.getHeight() * scale);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB((int) (x / scale), (int) (y / scale));
                // Weighted sum of red, green and blue in thousandths gives 0..255 luma.
                int lum = (299 * ((rgb >> 16) & 0xFF) + 587 * ((rgb >> 8) & 0xFF)
                        + 114 * (rgb & 0xFF)) / 1000;
                yuv[(y + (HEIGHT - h) / 2) * WIDTH + x + (WIDTH - w) / 2] = (byte) lum;
            }
        }
        return yuv;
    }
}
