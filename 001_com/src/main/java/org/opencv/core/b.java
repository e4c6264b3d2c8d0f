package org.opencv.core;

import com.symefen.codelib.util.Logger;

import org.opencv.core.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.core.CameraBridgeViewBase.CvCameraViewListener;
import org.opencv.core.CameraBridgeViewBase.CvCameraViewListener2;

/**
 * Adapts a CvCameraViewListener to CvCameraViewListener2 by picking one frame format per frame.
 */
public class b implements CvCameraViewListener2 {
    private int b;
    private CvCameraViewListener c;
    final CameraBridgeViewBase a;

    public b(CameraBridgeViewBase view,
             CvCameraViewListener listener) {
        this.a = view;
        // Starts as 1 (RGBA); 2 selects gray scale.
        this.b = 1;
        this.c = listener;
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        c.onCameraViewStarted(width, height);
    }

    @Override
    public void onCameraViewStopped() {
        c.onCameraViewStopped();
    }

    @Override
    public Mat onCameraFrame(CvCameraViewFrame inputFrame) {
        switch (b) {
            case 1: // RGBA
                return c.onCameraFrame(inputFrame.b());
            case 2: // gray scale
                return c.onCameraFrame(inputFrame.a());
            // Any other format is logged and the frame comes back null.
            default:
                Logger
                        .logError("Invalid frame format! Only RGBA and Gray Scale are supported!");
        }

        return null;
    }

    /**
     * Only 1 and 2 are valid; other values make every later frame return null.
     */
    public void a(int format) {
        this.b = format;
    }

}
