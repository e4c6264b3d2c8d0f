/*
 * Stand-in for OpenCV's Mat: rows x cols x channels bytes, row-major. A submat shares its
 * parent's bytes.
 */
package org.opencv.core;

public class Mat {
    byte[] data;
    int offset;
    int step;
    int rows;
    int cols;
    int channels;

    public Mat() {
        channels = 1;
    }

    public Mat(int rows, int cols, int type) {
        create(rows, cols, type);
    }

    /** (Re)allocates this Mat unless it already has that shape. */
    public void create(int rows, int cols, int type) {
        int channels = CvType.channels(type);
        // Only the channel count is compared, not the depth, unlike OpenCV, which reallocates when
        // the full type differs.
        if (data == null || this.rows != rows || this.cols != cols || this.channels != channels) {
            this.data = new byte[rows * cols * channels];
            this.offset = 0;
            this.step = cols * channels;
            this.rows = rows;
            this.cols = cols;
            this.channels = channels;
        }
    }

    /** Rows rowStart..rowEnd and columns colStart..colEnd (ends excluded), sharing this Mat's bytes. */
    public Mat submat(int rowStart, int rowEnd, int colStart, int colEnd) {
        // There is no range check, unlike OpenCV, which throws on bounds outside the parent.
        Mat sub = new Mat();
        sub.data = data;
        sub.step = step;
        sub.channels = channels;
        sub.offset = offset + rowStart * step + colStart * channels;
        sub.rows = rowEnd - rowStart;
        sub.cols = colEnd - colStart;
        return sub;
    }

    /** Puts bytes from (row, col) on, row after row. */
    public int put(int row, int col, byte[] bytes) {
        return copy(row, col, bytes, true);
    }

    /** Gets bytes from (row, col) on, row after row. */
    public int get(int row, int col, byte[] bytes) {
        return copy(row, col, bytes, false);
    }

    /**
     * There is no depth check, unlike OpenCV, which rejects byte arrays for non-8-bit Mats.
     */
    private int copy(int row, int col, byte[] bytes, boolean put) {
        int rowBytes = cols * channels;
        int pos = col * channels;
        int done = 0;
        for (int r = row; r < rows && done < bytes.length; r++) {
            int n = Math.min(rowBytes - pos, bytes.length - done);
            int at = offset + r * step + pos;
            if (put) {
                System.arraycopy(bytes, done, data, at, n);
            } else {
                System.arraycopy(data, at, bytes, done, n);
            }
            done += n;
            pos = 0;
        }
        return done;
    }

    public boolean empty() {
        return data == null || rows * cols == 0;
    }

    public int rows() {
        return rows;
    }

    public int cols() {
        return cols;
    }

    public void release() {
        data = null;
        rows = 0;
        cols = 0;
    }

    public int channels() {
        return channels;
    }
}
