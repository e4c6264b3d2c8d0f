/* Stand-in for OpenCV's frame-rate meter: a() starts, b() counts a frame, c() frames per second. */
package org.opencv.core;

public class c {
    private long start;
    private int frames;

    public void a() {
        start = System.currentTimeMillis();
        frames = 0;
    }

    public void b() {
        frames++;
    }

    public int c() {
        long elapsed = System.currentTimeMillis() - start;
        return elapsed <= 0 ? 0 : (int) (frames * 1000L / elapsed);
    }
}
