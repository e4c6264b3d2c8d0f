package com.symefen.scanview.view;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Handler;
import android.util.AttributeSet;

import com.symefen.codelib.util.BeepPlayer;
import com.symefen.codelib.util.Logger;
import com.symefen.codelib.decoder.DecoderManager;
import com.symefen.scanview.camera.CameraViewBase;

import java.util.List;

import org.opencv.core.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.core.CameraBridgeViewBase.CvCameraViewListener2;
import org.opencv.core.Mat;
import org.opencv.core.d;

public class Preview extends CameraViewBase implements
        PictureCallback, CvCameraViewListener2 {
    /**
     * Sized for one 640x480 frame at one byte per pixel (307200 bytes); every camera frame is
     * copied here, not only while scanning.
     */
    byte[] frameBuffer = new byte[640 * 480];
    public final static int SINGLE = 1;
    public final static int CONTINUE = 2;

    DecoderManager decoder;
    IDecodeListener decodeListener;
    Context context;

    /**
     * 0 means idle; only SINGLE makes each frame post a decode message.
     */
    private int scanMode = 0;
    private int flashMode;
    /**
     * Static, so the setting is shared by every Preview instance.
     */
    static boolean beepEnabled = false;
    static boolean vibrateEnabled = false;

    public static final int FLASH_MODE_ON = 2;// 闪光灯开启（手电功能）
    public static final int FLASH_MODE_OFF = 3;// 闪光灯关闭

    public static final int SCENE_MODE_AUTO = 1;// 自动模式
    public static final int SCENE_MODE_OUTSIDE = 2;// 户外模式
    public static final int SCENE_MODE_INSIDE = 3;// 室内模式

    public static final int SCAN_MODE_SINGEL = 1;// 单次模式
    public static final int SCAN_MODE_CONTINUE = 2;// 连续模式

    private static d fpsCounter = new d();
    int frameCount = 0;


    BeepPlayer beepPlayer;


    Handler handler = new DecodeHandler(this);

    public interface IDecodeListener {

        /**
         * 解码后的回调函数
         *
         * @param decodeOK 解码是否成功
         * @param msg      解码结果
         * @param TYPE     解码格式
         */
        void onDecodeResult(boolean decodeOK, String msg, String TYPE);

    }

    /**
     * Also registers this view for frame callbacks, so onCameraFrame is not reached until a
     * listener has been set.
     */
    public void setDecodeListener(IDecodeListener listener) {
        this.decodeListener = listener;
        this.setCvCameraViewListener(this);
    }

    /**
     * Drops only pending posts of decodeRunnable; messages already sent through obtainMessage stay
     * queued.
     */
    public void clearDecodeListener() {
        this.decodeListener = null;
        handler.removeCallbacks(this.decodeRunnable);
    }

    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            System.loadLibrary("java_camera");
        } catch (Exception e) {
            Logger.logError("libjava_camera.so not found");
        }
    }

    public void enableBeep(boolean enable) {
        setBeep(enable);
    }

    public void enableVibrate(boolean enable) {
        setVibrate(enable);
    }

    /**
     * 是否使用蜂鸣音
     *
     * @param enable
     */
    private void setBeep(boolean enable) {
        beepEnabled = enable;
    }

    /**
     * 是否使用震动
     *
     * @param enable
     */
    private void setVibrate(boolean enable) {
        vibrateEnabled = enable;
    }

    /**
     * connect must have run first, or beepPlayer is still null here.
     */
    public void disconnect() {
        disableView();
        beepPlayer.stop();
    }

    /**
     * Decoder and beep player are set before enableView, since frames and decode work may follow
     * as soon as the view starts.
     */
    public void connect(Context context) {
        this.context = context;
        fpsCounter.a();

        this.decoder = DecoderManager.getInstance(this.context);
        beepPlayer = BeepPlayer.getInstance(this.context);
        enableView();
    }

    // 开启一次连拍
    public void startScanning() {
        scanMode = SINGLE;
        Logger.logError("continue shoot start");
    }

    // 关闭连拍
    public void stopScanning() {
        scanMode = 0;
        Logger.logError("continue shoot stop");
    }

    // 是否在连拍
    public boolean isScanning() {
        // CONTINUE is not counted as scanning; only SINGLE is.
        if (scanMode == SINGLE) {
            return true;
        } else {
            return false;
        }
    }

    // 只拍一次
    public void oneShot() {
        // Scanning is stopped first so the frame callback posts no more messages, and exactly one
        // is sent here for the frame last copied.
        scanMode = 0;
        Logger.logError("one shot");
        handler.obtainMessage(SINGLE, 0, 0).sendToTarget();


    }

    @Override
    public void setFocusMode(boolean isAutoFocus) {
        // The view is stopped before the change and restarted after it.
        disableView();
        super.setFocusMode(isAutoFocus);
        enableView();
    }

    /**
     * Needs an open camera; returns false when the device reports no focus modes.
     */
    public boolean isSupportFixedFocus() {
        Camera.Parameters params = camera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();

        if (focusModes != null
                && focusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
            return true;
        }

        return false;
    }

    /**
     * 设置摄像头预览分辨率
     */
    public boolean setPreviewSize(int width, int height) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            List<Size> psizes = params.getSupportedPreviewSizes();
            // Size equality compares width and height, so this matches on both.
            if (psizes.contains(camera.new Size(width, height))) {
                params.setPreviewSize(width, height);
                camera.setParameters(params);
                Logger.logDebug("Set PreviewSizes to "+width+"X"+height);
                return true;
            }


        } else {
            this.previewWidth = width;
            this.previewHeight = height;
        }

        return false;
    }

    @Override
    public void setFlashMode(int flashMode) {
        super.setFlashMode(flashMode);
    }

    public void setFlashModeNow(int flashMode) {
        super.setFlashMode(flashMode);

        if (camera == null) {
            Logger.logError("Camera is invalid!!!");
            return;
        }

        try {
            Camera.Parameters params = camera.getParameters();
            List<String> flashModes = params.getSupportedFlashModes();

            // Devices without a flash report null; nothing is changed then.
            if (flashModes == null) {
                return;
            }

            // For FLASH_MODE_ON torch is tried before plain flash-on; an unsupported request
            // leaves the flash mode as it was.
            if ((flashMode == FLASH_MODE_ON)
                    && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else if ((flashMode == FLASH_MODE_OFF)
                    && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else if ((flashMode == FLASH_MODE_ON)
                    && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                params.setFlashMode((String) Camera.Parameters.FLASH_MODE_ON);
            }

            camera.setParameters(params);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
    }

    @Override
    public int getFlashMode() {
        return flashMode;
    }

    @Override
    public void setSceneMode(int i) {
        super.setSceneMode(i);
    }

    public void setFrontCamera() {
        disableView();
        // front camera index
        setCameraIndex(98);
        enableView();
    }

    public void setBackCamera() {
        disableView();
        // back camera index
        setCameraIndex(99);
        enableView();
    }

    public int getCameraID() {
        return cameraIndex;
    }

    public int getIntFPS() {
        return fpsCounter.c();
    }

    /**
     * Only torch counts as on; any failure, including no open camera, reads as off.
     */
    public boolean isFlashOn() {
        try {
            Camera.Parameters params = camera.getParameters();
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(params
                    .getFlashMode())) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    Runnable decodeRunnable = new DecodeTask(this);

    @Override
    public void onCameraViewStarted(int width, int height) {
        Logger.logError("Camera View Started");
    }

    @Override
    public void onCameraViewStopped() {
    }

    @Override
    public Mat onCameraFrame(CvCameraViewFrame inputFrame) {
        inputFrame.a().b(0, 0, frameBuffer);
        // While SINGLE, every frame queues another decode message.
        if (scanMode == SINGLE) {
            handler.obtainMessage(1, 0, 0).sendToTarget();
        }
        fpsCounter.b();
        return inputFrame.b();
    }
}
