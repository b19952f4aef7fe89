/*
 * Holds a colour as three clamped 0-255 integers and converts it to Hsv and to CIE XYZ; the parts
 * cannot change once built.
 */
package de.jallator.plugin.nativeconnector.common.color;

/**
 * An sRGB colour, each part from 0 to 255 (values outside are clamped).
 */
public class Rgb {

    private int r;
    private int g;
    private int b;

    /**
     * Clamping means Rgb(300, -5, 10) holds 255, 0, 10.
     */
    public Rgb(int r, int g, int b) {
        this.r = clamp(r);
        this.g = clamp(g);
        this.b = clamp(b);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    public Hsv toHsv() {
        double red = r / 255.0, green = g / 255.0, blue = b / 255.0;
        double max = Math.max(red, Math.max(green, blue));
        double min = Math.min(red, Math.min(green, blue));
        double delta = max - min;
        double h = 0.0;
        // Example: (255, 128, 0) has max 1 from red and delta 1, so h = 0.502 / 6 ≈ 0.084, s is 1
        // and v is 1. A grey or black has delta 0 and keeps hue 0.
        if (delta > 0) {
            if (max == red) {
                h = ((green - blue) / delta) / 6.0;
            } else if (max == green) {
                h = ((blue - red) / delta + 2.0) / 6.0;
            } else {
                h = ((red - green) / delta + 4.0) / 6.0;
            }
            // When red is the max and blue is above green, the hue comes out negative, and adding
            // one turn lifts it into [0, 1).
            if (h < 0) {
                h += 1.0;
            }
        }
        return new Hsv(h, max > 0 ? delta / max : 0.0, max);
    }

    /** The inverse of CieXyz.toRgb: linear sRGB parts, then the inverse of its matrix. */
    public CieXyz toCieXyz() {
        double red = linear(r / 255.0), green = linear(g / 255.0), blue = linear(b / 255.0);
        return new CieXyz(red * 0.664512 + green * 0.154324 + blue * 0.162028,
                red * 0.283882 + green * 0.668434 + blue * 0.047686,
                red * 0.000088 + green * 0.072310 + blue * 0.986039);
    }

    /**
     * Undoes the sRGB transfer function: a linear segment at or below 0.04045 and a 2.4 power
     * above it.
     */
    private static double linear(double value) {
        return value > 0.04045 ? Math.pow((value + 0.055) / (1.0 + 0.055), 2.4) : value / 12.92;
    }
}
