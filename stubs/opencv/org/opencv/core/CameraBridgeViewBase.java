/*
 * Stand-in for OpenCV's camera bridge view, which this build cannot have: only the members the
 * library calls, under the short names it calls them by. A subclass opens the camera in b(w, h)
 * and closes it in c(); frames it hands to a(frame) go to the registered listener.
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

    /** One camera frame: a() its gray plane, b() its RGBA image. */
    public interface CvCameraViewFrame {
        Mat a();

        Mat b();
    }

    /** Reads width a() and height b() of one entry of a supported-size list. */
    public interface b {
        int a(Object size);

        int b(Object size);
    }

    /** Frame width and height, set by the subclass once the camera is set up. */
    protected int g;
    protected int h;
    /** Drawing scale: 0 draws the frame at its own size, otherwise it is stretched by k. */
    protected float k;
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
        this.listener = new org.opencv.core.b(this, listener);
    }

    public void setCameraIndex(int cameraIndex) {
        openCameraId = cameraIndex;
    }

    /** Opens the camera; when it cannot be opened, a dialog offers to close the screen. */
    public void enableView() {
        if (!b(getWidth(), getHeight())) {
            new AlertDialog.Builder(getContext())
                    .setCancelable(false)
                    .setMessage("The camera could not be opened.")
                    .setPositiveButton(android.R.string.ok, new a(this))
                    .show();
            return;
        }
        if (listener != null) {
            listener.onCameraViewStarted(g, h);
        }
    }

    public void disableView() {
        c();
        if (listener != null) {
            listener.onCameraViewStopped();
        }
    }

    protected abstract boolean b(int width, int height);

    protected abstract void c();

    /** The largest supported size that fits within maxWidth x maxHeight, or 0 x 0. */
    protected d a(List<?> supportedSizes, b accessor, int maxWidth, int maxHeight) {
        int width = 0;
        int height = 0;
        for (Object size : supportedSizes) {
            int w = accessor.a(size);
            int hh = accessor.b(size);
            if (w <= maxWidth && hh <= maxHeight && w >= width && hh >= height) {
                width = w;
                height = hh;
            }
        }
        return new d(width, height);
    }

    /** Allocates the bitmap frames are drawn through, and the buffer that fills it. */
    protected void d() {
        cache = Bitmap.createBitmap(g, h, Bitmap.Config.ARGB_8888);
        pixels = new byte[g * h * 4];
    }

    /** Hands the frame to the listener and draws what it returns. */
    protected void a(CvCameraViewFrame frame) {
        Mat modified = listener != null ? listener.onCameraFrame(frame) : frame.b();
        if (modified == null || cache == null || modified.h() != 4
                || modified.f() != g || modified.e() != h) {
            return;
        }
        modified.b(0, 0, pixels);
        cache.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        Canvas canvas = getHolder().lockCanvas();
        if (canvas != null) {
            canvas.drawColor(0xFF000000);
            if (k != 0) {
                canvas.scale(k, k);
            }
            canvas.drawBitmap(cache, 0, 0, null);
            getHolder().unlockCanvasAndPost(canvas);
        }
    }
}
