/* Stand-in for OpenCV's frame-rate meter: init() starts, measure() counts a frame, getFps() frames per second. */
package org.opencv.core;

public class FpsMeter {
    private long start;
    private int frames;

    public void init() {
        start = System.currentTimeMillis();
        frames = 0;
    }

    public void measure() {
        frames++;
    }

    public int getFps() {
        long elapsed = System.currentTimeMillis() - start;
        return elapsed <= 0 ? 0 : (int) (frames * 1000L / elapsed);
    }
}
