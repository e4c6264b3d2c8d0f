/*
 * Drives the Preview view through Robolectric's shadow camera and checks what reaches its decode
 * listener. setUp puts a 640x480 Preview into a new activity and builds two 640x480 frames, one
 * holding a QR code and one uniform. connect() prepares the decoder's licence and the preview's
 * settings before opening the camera. feed() hands one frame to the camera's preview callback and
 * waits until Preview's static fpsMeter has counted it, because frames are handled off the test
 * thread. Private state such as the camera and the feedback player is read by reflection.
 */
package com.symefen.scanview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.symefen.TestSupport;
import com.symefen.codelib.decoder.CodeUtils;
import com.symefen.codelib.utils.BeepPlayer;
import com.symefen.scanview.view.Preview;
import com.symefen.stubs.ShadowDecoderNative;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    /**
     * Synchronised because the listener adds reports away from the test thread, which reads them.
     */
    private final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private int settingUpdates;
    private Activity activity;
    private Preview preview;
    private byte[] qr;
    private byte[] blank;

    /**
     * Only this overload records, as "ok:message:type"; the overload with raw bytes is ignored.
     */
    private final Preview.IDecodeListener listener = new Preview.IDecodeListener() {
        @Override
        public void onDecodeResult(boolean decodeOK, String msg, String type) {
            reports.add(decodeOK + ":" + msg + ":" + type);
        }

        @Override
        public void onDecodeResult(boolean decodeOK, String msg, byte[] data, String type) {
        }

        @Override
        public void onSettingUpdateNotify() {
            settingUpdates++;
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.freshDevice();
        qr = TestSupport.frame("scan me", BarcodeFormat.QR_CODE, 640, 480);
        // 640*480*3/2 = 460800 bytes is a YUV 4:2:0 frame: 307200 luma bytes plus half as many
        // chroma bytes. Every byte is 200, a flat image with no code in it.
        blank = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(blank, (byte) 200);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        preview = new Preview(activity, null);
        root.addView(preview, new FrameLayout.LayoutParams(640, 480));
        activity.setContentView(root);
    }

    /**
     * Licence, resolution and listener are all in place before connect opens the camera, since
     * settings made earlier are replayed on it.
     */
    private void connect() throws Exception {
        ShadowDecoderNative.grantLicence();
        TestSupport.licenceFile();
        preview.setImageResolution(640, 480);
        preview.setDecodeListener(listener);
        preview.connect(activity);
    }

    private Camera camera() {
        return ReflectionHelpers.getField(preview, "camera");
    }

    /** Hands one frame to the camera and waits until the view has handled it. */
    private void feed(byte[] frame) throws InterruptedException {
        // The meter is static and keeps counting across frames, so the count before this frame is
        // the baseline to wait past; the assert afterwards fails the test if it never rose.
        Object meter = ReflectionHelpers.getStaticField(Preview.class, "fpsMeter");
        int before = ReflectionHelpers.getField(meter, "frames");
        shadowOf(camera()).invokePreviewCallback(frame);
        TestSupport.waitUntil(() -> (int) ReflectionHelpers.getField(meter, "frames") > before);
        assertTrue("frame not handled", (int) ReflectionHelpers.getField(meter, "frames") > before);
    }

    @Test
    public void scanningReportsEveryFrameThroughTheCameraPath() throws Exception {
        connect();
        preview.startScanning();
        feed(qr);
        feed(blank);
        // After stopScanning the frame is still counted by feed but gives no report, so exactly
        // two reports are expected.
        preview.stopScanning();
        feed(qr);

        assertEquals(2, reports.size());
        assertEquals("true:scan me:QR", reports.get(0));
        // While scanning continuously, a frame without a code is reported too, as false.
        assertTrue(reports.get(1).startsWith("false:"));
    }

    @Test
    public void singleShotReportsOnlyTheFirstSuccess() throws Exception {
        connect();
        // Single shot ignores failures, reports the first success and then stops scanning, so the
        // second QR frame adds nothing.
        preview.singleShot();
        feed(blank);
        assertTrue(reports.isEmpty());
        feed(qr);
        feed(qr);

        assertEquals(1, reports.size());
        assertFalse(preview.isScanning());
    }

    @Test
    public void successWithoutBeepOrVibrateLeavesTheBeepWorkerIdle() throws Exception {
        connect();
        preview.startScanning();
        feed(qr);
        TestSupport.waitUntil(() -> !reports.isEmpty());
        // This is the codelib.utils BeepPlayer the preview holds; with beep and vibrate left off,
        // its playPending flag must return to false after the success.
        BeepPlayer feedback = ReflectionHelpers.getField(preview, "feedback");
        TestSupport.waitUntil(() -> !(boolean) ReflectionHelpers.getField(feedback, "playPending"));

        assertEquals("true:scan me:QR", reports.get(0));
        assertFalse(ReflectionHelpers.getField(feedback, "playPending"));
    }

    @Test
    public void oneShotReportsExactlyOneFrameEvenAFailure() throws Exception {
        connect();
        // One shot reports the next frame whatever its outcome, so the blank frame's failure is
        // the only report.
        preview.oneShot();
        feed(blank);
        feed(qr);

        assertEquals(1, reports.size());
        assertTrue(reports.get(0).startsWith("false:"));
    }

    @Test
    public void successVibratesWhenEnabledAndFailedFramesAreSaved() throws Exception {
        CodeUtils.enableSaveFailImage(true);
        connect();
        preview.enableVibrate(true);
        preview.startScanning();
        feed(qr);
        ShadowVibrator vibrator = shadowOf(activity.getSystemService(android.os.Vibrator.class));
        TestSupport.waitUntil(() -> vibrator.getMilliseconds() != 0);
        assertEquals(50, vibrator.getMilliseconds());

        feed(blank);
        File[] saved = new File(CodeUtils.getSaveFailImagePath()).listFiles();
        assertEquals(1, saved.length);
        // The file is an 8-bit bitmap: a 54-byte BMP header, a 1024-byte palette of 256 four-byte
        // entries and one byte per pixel. That gives 54 + 1024 + 307200 = 308278 bytes, with
        // 640-byte rows needing no padding. Only the blank frame failed, hence one file.
        assertEquals(54 + 1024 + 640 * 480, saved[0].length());
    }

    @Test
    public void disconnectReleasesTheCameraAndEndsTheBeepWorker() throws Exception {
        // Threads are listed before connect so that the BeepWorker found afterwards is the one
        // this connect started.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        connect();
        Thread worker = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("Thread_BeepWorker") && !earlier.contains(t))
                .findFirst().get();
        Camera camera = camera();
        preview.disconnect();
        // disconnect clears BeepPlayer's static instance, so getInstance builds a new player,
        // which the test releases at the end.
        assertNull(ReflectionHelpers.getStaticField(BeepPlayer.class, "instance"));
        BeepPlayer next = BeepPlayer.getInstance(activity);

        assertTrue(shadowOf(camera).isReleased());
        assertNull(camera());
        worker.join(2000);
        assertFalse(worker.isAlive());
        next.release();
    }

    @Test
    public void settingsMadeBeforeOpeningAreReplayedOnTheCamera() throws Exception {
        // These settings are made with no camera open. After connect, preview size and fps range
        // read back from the camera, and no setting-update notification is counted.
        preview.setZoomValue(2);
        preview.setPreviewFpsRange(10, 20);
        preview.setExposureCompensation(1);
        connect();

        Camera.Parameters params = camera().getParameters();
        assertEquals(640, params.getPreviewSize().width);
        int[] range = new int[2];
        params.getPreviewFpsRange(range);
        assertEquals(10, range[0]);
        assertEquals(20, range[1]);
        assertEquals(0, settingUpdates);
    }

    @Test
    public void refusedImageResolutionIsSavedAndNotified() throws Exception {
        connect();

        // 800x600 is refused: the call returns false, "1" is saved under resolution in the default
        // preferences, and the listener is notified once.
        assertFalse(preview.setImageResolution(800, 600));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("resolution", null));
        assertEquals(1, settingUpdates);
        // A size with an upper-case X is applied, giving width 320; the lower-case form also
        // returns true, but the width read back is 640.
        assertTrue(preview.setPreviewSize("320X240"));
        assertEquals(320, camera().getParameters().getPreviewSize().width);
        assertTrue(preview.setPreviewSize("320x240"));
        assertEquals(640, camera().getParameters().getPreviewSize().width);
    }

    @Test
    public void frontAndBackCameraReopenAtTheirIndex() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        // A default CameraInfo has facing 0, CAMERA_FACING_BACK, so indexes 0 and 1 are back
        // cameras and index 2 is the only front one.
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(2, front);
        connect();

        // Index 2 is reopened, and the display orientation read back is 0 although that camera
        // reports 270.
        preview.setFrontCamera();
        assertEquals(2, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, shadowOf(camera()).getDisplayOrientation());
        assertTrue(preview.isCurrentFrontCamera());
        // 99 opens index 0, a back camera, and getCameraID returns 99 itself rather than the
        // index; 5 is refused.
        assertTrue(preview.setOpenCameraID(99));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(99, preview.getCameraID());
        assertFalse(preview.setOpenCameraID(5));
    }

    @Test
    public void cameraThatCannotOpenOffersToCloseTheScreen() throws Exception {
        // No camera info is added in this test, so the front camera cannot open; the dialog is
        // shown via the main looper, and its OK button finishes the activity.
        connect();
        preview.setFrontCamera();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewIsFittedToItsParentUnlessFullScreen() throws Exception {
        // With full screen off, the layout params are expected to take the 640x480 size requested
        // before connect.
        preview.setPreviewFullScreen(false);
        preview.setPreviewSize(640, 480);
        connect();

        assertEquals(640, preview.getLayoutParams().width);
        assertEquals(480, preview.getLayoutParams().height);
    }
}
