/*
 * Stand-in for OpenCV's camera bridge view, which this build cannot have: only the members the
 * library calls. A subclass opens the camera in connectCamera(w, h) and closes it in
 * disconnectCamera(); frames it hands to deliverAndDrawFrame(frame) go to the registered listener.
 */
package org.opencv.core;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.nio.ByteBuffer;
import java.util.List;

public abstract class CameraBridgeViewBase extends SurfaceView {

    public interface CvCameraViewListener {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(Mat inputFrame);
    }

    public interface CvCameraViewListener2 {
        void onCameraViewStarted(int width, int height);

        void onCameraViewStopped();

        Mat onCameraFrame(CvCameraViewFrame inputFrame);
    }

    /** One camera frame: its gray plane and its RGBA image. */
    public interface CvCameraViewFrame {
        Mat gray();

        Mat rgba();
    }

    /** Reads width and height of one entry of a supported-size list. */
    public interface ListItemAccessor {
        int getWidth(Object size);

        int getHeight(Object size);
    }

    /** Frame width and height, set by the subclass once the camera is set up. */
    protected int mFrameWidth;
    protected int mFrameHeight;
    /** Drawing scale: 0 draws the frame at its own size, otherwise it is stretched by mScale. */
    protected float mScale;
    /** -1 any camera, 98 front, 99 back. */
    protected int openCameraId = -1;
    protected int displayRotation;
    protected boolean defaultSurface;

    private CvCameraViewListener2 listener;
    private Bitmap cache;
    private byte[] pixels;

    public CameraBridgeViewBase(Context context, int cameraId) {
        super(context);
        openCameraId = cameraId;
    }

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCvCameraViewListener(CvCameraViewListener2 listener) {
        this.listener = listener;
    }

    public void setCvCameraViewListener(CvCameraViewListener listener) {
        this.listener = new CvCameraViewListenerAdapter(this, listener);
    }

    public void setCameraIndex(int cameraIndex) {
        openCameraId = cameraIndex;
    }

    /** Opens the camera; when it cannot be opened, a dialog offers to close the screen. */
    public void enableView() {
        // Connects at once with the view's current size; OpenCV waits until the view is enabled
        // and its surface exists before connecting.
        if (!connectCamera(getWidth(), getHeight())) {
            new AlertDialog.Builder(getContext())
                    .setCancelable(false)
                    .setMessage("The camera could not be opened.")
                    .setPositiveButton(android.R.string.ok, new FinishActivityListener(this))
                    .show();
            return;
        }
        if (listener != null) {
            listener.onCameraViewStarted(mFrameWidth, mFrameHeight);
        }
    }

    public void disableView() {
        disconnectCamera();
        if (listener != null) {
            listener.onCameraViewStopped();
        }
    }

    protected abstract boolean connectCamera(int width, int height);

    protected abstract void disconnectCamera();

    /** The largest supported size that fits within maxWidth x maxHeight, or 0 x 0. */
    protected Size calculateCameraFrameSize(List<?> supportedSizes, ListItemAccessor accessor,
            int maxWidth, int maxHeight) {
        int width = 0;
        int height = 0;
        for (Object size : supportedSizes) {
            int w = accessor.getWidth(size);
            int hh = accessor.getHeight(size);
            if (w <= maxWidth && hh <= maxHeight && w >= width && hh >= height) {
                width = w;
                height = hh;
            }
        }
        return new Size(width, height);
    }

    /** Allocates the bitmap frames are drawn through, and the buffer that fills it. */
    protected void AllocateCache() {
        cache = Bitmap.createBitmap(mFrameWidth, mFrameHeight, Bitmap.Config.ARGB_8888);
        pixels = new byte[mFrameWidth * mFrameHeight * 4];
    }

    /** Hands the frame to the listener and draws what it returns. */
    protected void deliverAndDrawFrame(CvCameraViewFrame frame) {
        Mat modified = listener != null ? listener.onCameraFrame(frame) : frame.rgba();
        // Frames that are not 4-channel or not frame-sized are dropped here; OpenCV's conversion
        // also takes 1- and 3-channel Mats.
        if (modified == null || cache == null || modified.channels() != 4
                || modified.cols() != mFrameWidth || modified.rows() != mFrameHeight) {
            return;
        }
        modified.get(0, 0, pixels);
        cache.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            canvas.drawColor(0xFF000000);
            if (mScale != 0) {
                canvas.scale(mScale, mScale);
            }
            // Draws at the top-left corner; OpenCV centres the frame on the canvas, scaled or not.
            canvas.drawBitmap(cache, 0, 0, null);
            getHolder().unlockCanvasAndPost(canvas);
        }
    }
}
