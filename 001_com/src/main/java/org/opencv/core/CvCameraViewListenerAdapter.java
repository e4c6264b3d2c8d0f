/*
 * Bridges the single-argument listener style to CvCameraViewListener2. Start and stop calls pass
 * straight through to the wrapped listener. Each frame is first converted to RGBA or gray, as
 * chosen by setFrameFormat, and the wrapped listener's returned Mat becomes the frame to show. The
 * format field is read on every frame, so a change applies from the next frame without restarting
 * the view.
 */
package org.opencv.core;

import com.symefen.codelib.util.Logger;

import org.opencv.core.CameraBridgeViewBase.CvCameraViewFrame;
import org.opencv.core.CameraBridgeViewBase.CvCameraViewListener;
import org.opencv.core.CameraBridgeViewBase.CvCameraViewListener2;

/**
 * Adapts a CvCameraViewListener to CvCameraViewListener2 by picking one frame format per frame.
 */
public class CvCameraViewListenerAdapter implements CvCameraViewListener2 {
    private int previewFormat;
    private CvCameraViewListener oldStyleListener;
    final CameraBridgeViewBase view;

    public CvCameraViewListenerAdapter(CameraBridgeViewBase view,
             CvCameraViewListener listener) {
        this.view = view;
        // Starts as 1 (RGBA); 2 selects gray scale.
        this.previewFormat = 1;
        this.oldStyleListener = listener;
    }

    @Override
    public void onCameraViewStarted(int width, int height) {
        // Width and height are forwarded unchanged; a null listener passed to the constructor
        // makes every callback throw.
        oldStyleListener.onCameraViewStarted(width, height);
    }

    @Override
    public void onCameraViewStopped() {
        oldStyleListener.onCameraViewStopped();
    }

    @Override
    public Mat onCameraFrame(CvCameraViewFrame inputFrame) {
        switch (previewFormat) {
            case 1: // RGBA
                return oldStyleListener.onCameraFrame(inputFrame.rgba());
            case 2: // gray scale
                return oldStyleListener.onCameraFrame(inputFrame.gray());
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
    public void setFrameFormat(int format) {
        this.previewFormat = format;
    }

}
