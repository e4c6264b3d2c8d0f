/*
 * Runs a legacy android.hardware.Camera preview inside CameraBridgeViewBase and hands frames to
 * the base class from a worker thread. connectCamera opens and configures the camera and starts a
 * FrameProcessor. setupPreview registers the buffered preview callback, allocates four NV21 Mats
 * with matching CvFrames and starts the preview, so it has to run before frames arrive.
 * onPreviewFrame copies each frame into yuvMats[matIndex] under the view's monitor and notifies;
 * the worker then advances matIndex and delivers the slot just filled. disconnectCamera stops and
 * joins the worker before releaseCamera frees the camera and the Mats.
 */
package com.symefen.scanview.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;

import com.symefen.codelib.utils.LicenseConfigUtils;

import java.util.Arrays;
import java.util.List;

import org.opencv.core.CameraBridgeViewBase;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CameraPreview extends CameraBridgeViewBase implements Camera.PreviewCallback {

    protected Camera camera;
    private SurfaceTexture surfaceTexture;
    // the index given to Camera.open(int); setupPreview reads the front camera's info from it
    private int openedCameraIndex;
    private boolean previewStarted = false;
    /**
     * Copied from LicenseConfigUtils once, at class initialization, and used as the requested size
     * for calculateCameraFrameSize.
     */
    private static final int targetWidth = LicenseConfigUtils.cameraWidth;
    private static final int targetHeight = LicenseConfigUtils.cameraHeight;
    private String cachedParamY = null;
    private String cachedParamZ = null;
    /**
     * Raw ISO value list stored by getISOValues; null until then, or when the device reports none.
     */
    private String isoValues = null;
    /**
     * Slot the next preview frame is copied into; the worker changes it under the view's monitor,
     * moving it through 0, 1, 2, 3 and back to 0.
     */
    private int matIndex = 0;

    /**
     * When true, setupPreview applies displayRotation without looking at the sensor orientation.
     */
    protected boolean useFixedOrientation = false;
    protected boolean keepAspect = true;

    protected CvFrame[] frames;
    /**
     * Set by onPreviewFrame and cleared by the worker, both under the monitor; several frames that
     * arrive before the worker wakes still count as one.
     */
    private boolean frameReady = false;
    /**
     * Set by disconnectCamera to end the worker, and reset by connectCamera before a new worker
     * starts.
     */
    private boolean stopRequested;

    private Mat[] yuvMats;
    /**
     * The only buffer handed to the camera. With setPreviewCallbackWithBuffer the camera fills a
     * frame only while a buffer is queued, so onPreviewFrame returns it after each copy.
     */
    private byte[] previewBuffer;
    private Thread processingThread;

    public CameraPreview(Context context, int cameraId) {
        super(context, cameraId);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Worker loop: waits for a frame, advances the slot index under the lock, then delivers
     * outside the lock so the callback can meanwhile copy the next frame into the next slot.
     */
    private class FrameProcessor implements Runnable {
        @Override
        public void run() {
            boolean needToProcess;
            do {
                synchronized (CameraPreview.this) {
                    try {
                        // The loop guards against spurious wakeups; disconnectCamera() sets
                        // stopRequested and notifies to end the wait.
                        while (!frameReady && !stopRequested) {
                            CameraPreview.this.wait();
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is only printed; the loop carries on and checks the flags
                        // again.
                        e.printStackTrace();
                    }
                    // If a stop woke the wait, needToProcess stays false and the check below ends
                    // the loop.
                    if (frameReady) {
                        // Wraps 3 back to 0, giving the cycle 0, 1, 2, 3, 0.
                        if (matIndex < 3) matIndex++;
                        else matIndex = 0;
                        frameReady = false;
                        needToProcess = true;
                    } else needToProcess = false;
                }
                // Checked outside the lock as well, so a stop requested while a frame was pending
                // ends the loop without delivering that frame.
                if (stopRequested) break;
                if (needToProcess == true) {
                    // The new index is one past the slot just written, so index 1 means frames[0].
                    // A frame copied into yuvMats[0] moves matIndex to 1 and is drawn from
                    // frames[0], while the next frame goes into yuvMats[1].
                    if (yuvMats[0].empty() == false && matIndex == 1) {
                        deliverAndDrawFrame(frames[0]);
                    }
                    else if (matIndex == 2 && yuvMats[1].empty() == false) {
                        deliverAndDrawFrame(frames[1]);
                    }
                    else if (matIndex == 3 && yuvMats[2].empty() == false) {
                        deliverAndDrawFrame(frames[2]);
                    }
                    else if (matIndex == 0 && yuvMats[3].empty() == false) {
                        deliverAndDrawFrame(frames[3]);
                    }
                }
            } while (!stopRequested);
            LicenseConfigUtils.logDebug("Finish processing thread");
        }
    }

    /**
     * Lets the base class's calculateCameraFrameSize read width and height from Camera.Size
     * objects.
     */
    public static class SizeAdapter implements CameraBridgeViewBase.ListItemAccessor {

        @Override
        public int getWidth(Object size) {
            return ((Camera.Size)size).width;
        }

        @Override
        public int getHeight(Object size) {
            return ((Camera.Size)size).height;
        }
    }

    @SuppressWarnings("deprecation")
    protected boolean openCamera(int w, int h) {
        LicenseConfigUtils.logError("Initialize java camera");
        boolean result = true;
        synchronized (this) {
            camera = null;

            // -1 means any camera: first Camera.open(), then each index in turn until one opens.
            if (openCameraId == -1) {
                // no camera index is specified | 没有指定摄像机索引
                LicenseConfigUtils.logError("Trying to open camera with old open()");
                try {
                    camera = Camera.open();
                }
                catch (Exception e){
                    LicenseConfigUtils.logError("Camera is not available (in use or does not exist): " + e.getLocalizedMessage());
                }

                if(camera == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    boolean connected = false;
                    LicenseConfigUtils.logError("get total Cameras = " + android.hardware.Camera.getNumberOfCameras());
                    for (int camIdx = 0; camIdx < Camera.getNumberOfCameras(); ++camIdx) {
                        LicenseConfigUtils.logError("Trying to open camera with new open(" + Integer.valueOf(camIdx) + ")");
                        try {
                            camera = Camera.open(camIdx);
                            connected = true;
                        } catch (RuntimeException e) {
                            LicenseConfigUtils.logError("Camera #" + camIdx + "failed to open: " + e.getLocalizedMessage());
                        }
                        // Stops at the first index that opens; openedCameraIndex is set only on
                        // the explicit-id path below.
                        if (connected) break;
                    }
                }
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    // Any id other than 99 or 98 is used directly as a camera index.
                    int localCameraIndex = openCameraId;
                    // 99 requests the back camera, 98 the front camera
                    if (openCameraId == 99) {
                        LicenseConfigUtils.logDebug("Trying to open back camera");
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        for (int camIdx = 0; camIdx < Camera.getNumberOfCameras(); ++camIdx) {
                            Camera.getCameraInfo(camIdx, cameraInfo);
                            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                                localCameraIndex = camIdx;
                                break;
                            }
                        }
                    } else if (openCameraId == 98) {
                        LicenseConfigUtils.logDebug("Trying to open front camera");
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        for (int camIdx = 0; camIdx < Camera.getNumberOfCameras(); ++camIdx) {
                            Camera.getCameraInfo(camIdx, cameraInfo);
                            LicenseConfigUtils.logError("Get camerainfo " + cameraInfo.facing);
                            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                                localCameraIndex = camIdx;
                                break;
                            }
                        }
                    }
                    // The index still equals the requested code only when no camera with that
                    // facing was found; camera then stays null and openCamera returns false.
                    if (localCameraIndex == 99) {
                        LicenseConfigUtils.logError("Back camera not found!");
                    } else if (localCameraIndex == 98) {
                        LicenseConfigUtils.logError("Front camera not found!");
                    } else {
                        LicenseConfigUtils.logDebug("Trying to open camera with new open(" + Integer.valueOf(localCameraIndex) + ")");
                        openedCameraIndex = localCameraIndex;
                        try {
                            camera = Camera.open(localCameraIndex);
                        } catch (RuntimeException e) {
                            LicenseConfigUtils.logError("Camera #" + localCameraIndex + "failed to open: " + e.getLocalizedMessage());
                        }
                    }
                }
            }

            if (camera == null) {
                LicenseConfigUtils.logError("Camera open failed ");

                return false;
            } else {
                LicenseConfigUtils.logDebug("Camera open success ");
                try {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // Gives the preview a target that is not drawn on screen; the view's
                        // holder is added only when defaultSurface is set.
                        surfaceTexture = new SurfaceTexture(10);
                        camera.setPreviewTexture(surfaceTexture);
                        if (defaultSurface) camera.setPreviewDisplay(getHolder());
                    } else {
                        camera.setPreviewDisplay(null);
                    }

                    Camera.Parameters parameters = camera.getParameters();
                    LicenseConfigUtils.logDebug("getSupportedPreviewSizes()");
                    List supportedSizes = parameters.getSupportedPreviewSizes();

                    if (supportedSizes != null) {
                        calculateCameraFrameSize(supportedSizes, new SizeAdapter(), targetWidth, targetHeight);
                    }

                    Size frameSize;
                    if (supportedSizes != null)
                        frameSize = calculateCameraFrameSize(supportedSizes, new SizeAdapter(), targetWidth, targetHeight);
                    else frameSize = new Size(targetWidth, targetHeight);

                    // NV21 is the layout that the four Mats in setupPreview and the conversion in
                    // CvFrame.rgba expect.
                    parameters.setPreviewFormat(ImageFormat.NV21);
                    LicenseConfigUtils.logError("Set preview size to " + Integer.valueOf((int) frameSize.width) + "x" + Integer.valueOf((int) frameSize.height));
                    parameters.setPreviewSize((int) frameSize.width, (int) frameSize.height);

                    camera.setParameters(parameters);
                    LicenseConfigUtils.logError("camera connected ");
                } catch (Exception e) {
                    // The opened camera stays assigned, but the caller sees false.
                    result = false;
                    e.printStackTrace();
                }
            }

            return result;
        }
    }

    /**
     * Like the two helpers after it, changes only a setting whose key the device reports and
     * prints any exception, so an unsupported option does not stop setupPreview.
     */
    private void enableDenoise() {
        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
            // Set only when the device's denoise value list includes denoise-on.
            if(parameters.get("denoise-values") != null &&
              parameters.get("denoise-values").contains("denoise-on")){
                parameters.set("denoise", "denoise-on");
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enableAutoExposure() {
        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
            if(parameters.get("auto-exposure-values") != null &&
                    parameters.get("auto-exposure-values").contains("center-weighted")){
                parameters.set("auto-exposure", "center-weighted");
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void enableAutoHdr() {
        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
            if (parameters.get("auto-hdr-enable") != null) {
                parameters.set("auto-hdr-enable", "enable");
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the ISO list key by name and stores its value in isoValues; returns a placeholder text
     * when none is reported.
     */
    private String getISOValues() {
        String paramValues = getISOValuesParameter();

        Camera.Parameters parameters = camera.getParameters();
        isoValues = parameters.get(paramValues);

        return isoValues != null ? isoValues : "ISO not supported";
    }

    private String getISOValuesParameter() {
        Camera.Parameters parameters = camera.getParameters();
        // flatten joins key=value pairs with semicolons, so the key is the text before the first
        // '='; "iso-values=auto,100" yields "iso-values". Every pair is logged when logging is on.
        String flattened = parameters.flatten();
        String[] params = flattened.split(";");
        String paramValues = null;

        int i;
        for (i = 0; i < params.length; i++) {
            LicenseConfigUtils.logError("get " + params[i]);
            if (params[i].contains("iso") && params[i].contains("values")) {
                int index = params[i].indexOf('=');
                paramValues = params[i].substring(0, index);
                break;
            }
        }

        return paramValues;
    }

    private String getMinISO() {
        // Returns null until getISOValues has stored a list.
        if (isoValues != null) {
            String[] isoResolutionSplit = isoValues.split(",");
            Arrays.sort(isoResolutionSplit);
            String minIso = isoResolutionSplit[isoResolutionSplit.length - 1];
            LicenseConfigUtils.logError("dbg--get minISO Values = " +  minIso);
            return minIso;
        }

        return null;
    }

    protected void setupPreview() {
        // Every step needs an opened camera; an exception at any point is printed and skips the
        // remaining steps, startPreview included.
        try {
            enableDenoise();
            enableAutoExposure();
            enableAutoHdr();

            camera.getParameters();

            Camera.Parameters params1 = camera.getParameters();

            // Read back from the camera so the buffers below match the size actually applied.
            mFrameWidth = params1.getPreviewSize().width;
            mFrameHeight = params1.getPreviewSize().height;

            // Scale is 1 only when the view fills its parent in both directions.
            if (getLayoutParams().width == LayoutParams.MATCH_PARENT && getLayoutParams().height == LayoutParams.MATCH_PARENT)
                mScale = 1.0f;
            else
                mScale = 0;

            LicenseConfigUtils.logError("get image resolution  " + mFrameWidth + " x " + mFrameHeight);

            camera.setPreviewCallbackWithBuffer(this);
            // Size is width * height * bits per pixel / 8; NV21 reports 12 bits, so 640x480 needs
            // 460800 bytes.
            previewBuffer = new byte[mFrameWidth * mFrameHeight * ImageFormat.getBitsPerPixel(params1.getPreviewFormat()) / 8];
            camera.addCallbackBuffer(previewBuffer);

            if (useFixedOrientation) {
                camera.setDisplayOrientation(displayRotation);
            } else {
                // For the front camera (id 98) the angle depends on sensor mounting: 270 uses
                // displayRotation as is, while 90 and any other value add 180.
                if (openCameraId == 98) {
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(openedCameraIndex, cameraInfo);
                    if (cameraInfo.orientation == 90) {
                        // Adding 180 then % 360 keeps the angle in 0..359: displayRotation = 270 gives 90.
                        camera.setDisplayOrientation((displayRotation + 180) % 360);
                    } else if (cameraInfo.orientation == 270) {
                        camera.setDisplayOrientation(displayRotation % 360);
                    } else {
                        camera.setDisplayOrientation((displayRotation + 180) % 360);
                    }
                } else {
                    // Back, any-camera and index-chosen cameras use displayRotation unchanged.
                    camera.setDisplayOrientation(displayRotation);
                }
            }
            // Stores the ISO list in isoValues, which getMinISO reads.
            getISOValues();

            // four frame buffers rotated by the processing thread
            yuvMats = new Mat[4];
            // NV21 holds mFrameHeight rows of Y followed by half as many rows of interleaved VU, each
            // mFrameWidth bytes wide; 720 rows become 1080, matching the 1382400-byte buffer at
            // width 1280.
            yuvMats[0] = new Mat(mFrameHeight + (mFrameHeight / 2), mFrameWidth, CvType.CV_8UC1);
            yuvMats[1] = new Mat(mFrameHeight + (mFrameHeight / 2), mFrameWidth, CvType.CV_8UC1);
            yuvMats[2] = new Mat(mFrameHeight + (mFrameHeight / 2), mFrameWidth, CvType.CV_8UC1);
            yuvMats[3] = new Mat(mFrameHeight + (mFrameHeight / 2), mFrameWidth, CvType.CV_8UC1);
            AllocateCache();

            // Each CvFrame wraps the Mat with the same index, so frames[k] shows whatever
            // onPreviewFrame last copied into yuvMats[k].
            frames = new CvFrame[4];
            frames[0] = new CvFrame(yuvMats[0], mFrameWidth, mFrameHeight);
            frames[1] = new CvFrame(yuvMats[1], mFrameWidth, mFrameHeight);
            frames[2] = new CvFrame(yuvMats[2], mFrameWidth, mFrameHeight);
            frames[3] = new CvFrame(yuvMats[3], mFrameWidth, mFrameHeight);

            LicenseConfigUtils.logError("startPreview");
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frame handed to the base class; it wraps a shared NV21 Mat rather than a copy, so its
     * contents change when the camera fills that slot again.
     */
    private class CvFrame implements CvCameraViewFrame {
        private int width;
        private int height;
        private Mat gray;
        private Mat rgba;

        @Override
        public Mat gray() {
            // The first height rows of the NV21 Mat are the Y plane, so this submat is a grayscale
            // view that shares the Mat's data.
            return gray.submat(0, height, 0, width);
        }
        @Override
        public Mat rgba() {
            // Converts the whole NV21 Mat on each call into the reused four-channel rgba Mat.
            Imgproc.cvtColor(gray, rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
            return rgba;
        }

        public CvFrame(Mat Yuv420sp, int width, int height) {
            super();
            this.width = width;
            this.height = height;
            gray = Yuv420sp;
            rgba = new Mat();
        }

        /**
         * Frees only the rgba Mat; releaseCamera releases the wrapped NV21 Mat separately.
         */
        public void release() {
            rgba.release();
        }

    }

    protected void releaseCamera() {
        LicenseConfigUtils.logError("release camera");
        // Holds the same monitor that onPreviewFrame copies under, so no copy is in progress while
        // the camera and Mats are released.
        synchronized (this) {
            if (camera != null) {
                camera.stopPreview();
                // Clears the callback so the camera delivers no more frames to this view.
                camera.setPreviewCallback(null);
                camera.release();
            }
            // A null camera makes onPreviewFrame skip returning its buffer.
            camera = null;
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            if (yuvMats != null) {
                yuvMats[0].release();
                yuvMats[1].release();
                yuvMats[2].release();
                yuvMats[3].release();
            }
            if (frames != null) {
                frames[0].release();
                frames[1].release();
                frames[2].release();
                frames[3].release();
            }
        }
        LicenseConfigUtils.logError("release camera done");
    }

    @Override
    protected boolean connectCamera(int w, int h) {
        LicenseConfigUtils.logDebug("Connecting to camera");
        if(!openCamera(w, h))
            return false;

        // Both flags are reset before the worker starts, so a stop or frame left from an earlier
        // connection neither ends nor feeds the new thread at once.
        frameReady = false;
        LicenseConfigUtils.logDebug("Starting processing thread");
        stopRequested = false;
        processingThread = new Thread(new FrameProcessor());
        processingThread.start();

        return true;
    }

    @Override
    protected void disconnectCamera() {
        LicenseConfigUtils.logDebug("Disconnecting from camera");
        try {
            // Set before notifying, so the woken worker sees it and leaves its wait loop.
            stopRequested = true;
            LicenseConfigUtils.logDebug("Notify thread");
            synchronized (this) {
                // notify must be called while holding the monitor the worker waits on.
                this.notify();
            }
            LicenseConfigUtils.logDebug("Wating for thread");
            if (processingThread != null)
                processingThread.join(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            processingThread =  null;
        }
        /* Now release camera */
        releaseCamera();

        frameReady = false;
    }

    public void onPreviewFrame(byte[] frame, Camera arg1) {
        synchronized (this) {
            // Mat.put copies the bytes into the current slot, so the buffer can go back to the
            // camera below.
            yuvMats[matIndex].put(0, 0, frame);
            frameReady = true;
            this.notify();
        }
        // Returned outside the lock, and skipped once releaseCamera has set camera to null.
        if (camera != null)
            camera.addCallbackBuffer(frame);
    }
}
