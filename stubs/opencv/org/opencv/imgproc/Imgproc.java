/* Stand-in for OpenCV's Imgproc: cvtColor(src, dst, COLOR_YUV2RGBA_NV21, 4) turns an NV21 frame into RGBA. */
package org.opencv.imgproc;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Imgproc {
    public static final int COLOR_YUV2RGBA_NV21 = 96;

    /**
     * Only this code is handled and dstCn is ignored, unlike OpenCV, which accepts many codes and
     * honours dstCn.
     */
    public static void cvtColor(Mat src, Mat dst, int code, int dstCn) {
        if (code != COLOR_YUV2RGBA_NV21) {
            throw new UnsupportedOperationException("conversion " + code);
        }
        int width = src.cols();
        int height = src.rows() * 2 / 3;
        byte[] yuv = new byte[width * src.rows()];
        src.get(0, 0, yuv);
        byte[] rgba = new byte[width * height * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = yuv[y * width + x] & 0xFF;
                int uv = width * height + (y / 2) * width + (x & ~1);
                int v = (yuv[uv] & 0xFF) - 128;
                int u = (yuv[uv + 1] & 0xFF) - 128;
                int i = (y * width + x) * 4;
                rgba[i] = clamp(lum + 1.402f * v);
                rgba[i + 1] = clamp(lum - 0.344f * u - 0.714f * v);
                rgba[i + 2] = clamp(lum + 1.772f * u);
                rgba[i + 3] = (byte) 0xFF;
            }
        }
        dst.create(height, width, CvType.CV_8UC4);
        dst.put(0, 0, rgba);
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
