/* Stand-in for OpenCV's Core: flip(src, dst, code) flips, 0 around the x axis, 1 around y, -1 both. */
package org.opencv.core;

public class Core {
    public static void flip(Mat src, Mat dst, int flipCode) {
        int rows = src.rows;
        int cols = src.cols;
        int ch = src.channels;
        byte[] in = new byte[rows * cols * ch];
        src.get(0, 0, in);
        byte[] out = new byte[in.length];
        for (int r = 0; r < rows; r++) {
            // Codes over 1 flip both axes; OpenCV flips any positive code around y.
            int fr = flipCode == 1 ? r : rows - 1 - r;
            for (int c = 0; c < cols; c++) {
                int fc = flipCode == 0 ? c : cols - 1 - c;
                System.arraycopy(in, (fr * cols + fc) * ch, out, (r * cols + c) * ch, ch);
            }
        }
        dst.create(rows, cols, (ch - 1) << 3);
        dst.put(0, 0, out);
    }
}
