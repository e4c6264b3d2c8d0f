/* Stand-in for OpenCV's Size: a is the width, b the height. */
package org.opencv.core;

public class d {
    public double a;
    public double b;

    public d(double width, double height) {
        a = width;
        b = height;
    }
}
