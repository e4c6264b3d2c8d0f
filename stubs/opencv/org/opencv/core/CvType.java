/* Stand-in for OpenCV's CvType: 8-bit types, channel count in the upper bits. */
package org.opencv.core;

public final class CvType {
    public static final int CV_8UC1 = 0;
    public static final int CV_8UC4 = 24;

    static int channels(int type) {
        return (type >> 3) + 1;
    }
}
