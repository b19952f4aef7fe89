/*
 * Holds a mutable CIE XYZ color and converts it to and from chromaticity (x, y), correlated color
 * temperature and 8-bit RGB. createFromXy builds XYZ from chromaticity plus luminance.
 * colorTemperatureToXy and xyToColorTemperature go between Kelvin and chromaticity using piecewise
 * polynomial and exponential fits. toRgb applies a linear matrix, rescales an over-range channel,
 * applies sRGB gamma encoding and rescales again before truncating to 0–255 integers.
 */
package de.jallator.plugin.nativeconnector.common.color;

import android.util.Pair;

public class CieXyz {

    private double x;
    private double y;
    private double z;

    public CieXyz(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public CieXyz(CieXyz val) {
        this(val.getX(), val.getY(), val.getZ());
    }

    /**
     * Y is taken directly as the luminance, and X = Y/y·x and Z = Y/y·(1−x−y). For example,
     * x=0.3127, y=0.329 and L=1 give X≈0.9505 and Z≈1.0890. When y is not positive, X and Z are
     * set to 0 so there is no division by zero.
     */
    public static CieXyz createFromXy(double x, double y, double luminance) {
        double xValue = y > 0.0 ? luminance / y * x : 0.0;
        double zValue = y > 0.0 ? luminance / y * (1.0 - x - y) : 0.0;
        return new CieXyz(xValue, luminance, zValue);
    }

    /**
     * x is a cubic in 1/T, and y is a cubic in x. Exactly 4000 K takes the second x branch (the
     * test is <4000) but the middle y branch (the test is <=4000). No range is enforced on the
     * input temperature.
     */
    public static Pair<Double,Double> colorTemperatureToXy(double colorTemperature) {
        double x;
        double y;

        if (colorTemperature < 4000.0)
            x = -2.6612390000000003E8 / Math.pow(colorTemperature, 3.0) - 234358.0 / Math.pow(colorTemperature, 2.0) + 877.6956 / colorTemperature + 0.17991;
        else
            x = -3.0258469E9 / Math.pow(colorTemperature, 3.0) + 2.1070379E6 / Math.pow(colorTemperature, 2.0) + 222.63469999999998 / colorTemperature + 0.24039;

        if (colorTemperature <= 2222.0)
            y = -1.1063814 * Math.pow(x, 3.0) - 1.34811020 * Math.pow(x, 2.0) + 2.18555832 * x - 0.20219683;
        else if (colorTemperature <= 4000.0)
            y = -0.9549476 * Math.pow(x, 3.0) - 1.37418593 * Math.pow(x, 2.0) + 2.09137015 * x - 0.16748867;
        else
            y = 3.0817580 * Math.pow(x, 3.0) - 5.87338670 * Math.pow(x, 2.0) + 3.75112997 * x - 0.37001483;

        return new Pair<>(x, y);
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getZ() {
        return z;
    }

    public void setZ(double z) {
        this.z = z;
    }

    /**
     * Normalizes by X+Y+Z. (0.9505, 1, 1.089) sums to 3.0395 and gives about (0.3127, 0.329); a
     * zero sum yields NaN for both values.
     */
    public Pair<Double, Double> toXy() {
        double xValue = x / (x + y + z);
        double yValue = y / (x + y + z);
        return new Pair<>(xValue, yValue);
    }

    public Rgb toRgb() {
        // Linear XYZ-to-RGB matrix; out-of-gamut colors can produce negative components, which
        // pass through unchanged.
        double tempR = x * 1.656492 - y * 0.354851 - z * 0.255038;
        double tempG = x * -0.707196 + y * 1.655397 + z * 0.036152;
        double tempB = x * 0.051713 - y * 0.121364 + z * 1.011530;

        // When the strictly largest channel exceeds 1, all three are divided by it, keeping their
        // ratios. A tie at the top, such as R=G=1.5, matches no branch and leaves the values
        // unscaled.
        if ( tempR > tempB && tempR > tempG && tempR > 1.0 ) {
            // Red is too big.
            tempG = tempG / tempR;
            tempB = tempB / tempR;
            tempR = 1.0;
        } else if (tempG > tempB && tempG > tempR && tempG > 1.0) {
            // Green is too big.
            tempR = tempR / tempG;
            tempB = tempB / tempG;
            tempG = 1.0;
        } else if (tempB > tempR && tempB > tempG && tempB > 1.0) {
            // Blue is too big.
            tempR = tempR / tempB;
            tempG = tempG / tempB;
            tempB = 1.0;
        }

        // Apply gamma correction.
        tempR = tempR <= 0.0031308 ? 12.92 * tempR : (1.0 + 0.055) * Math.pow(tempR, (1.0 / 2.4)) - 0.055;
        tempG = tempG <= 0.0031308 ? 12.92 * tempG : (1.0 + 0.055) * Math.pow(tempG, (1.0 / 2.4)) - 0.055;
        tempB = tempB <= 0.0031308 ? 12.92 * tempB : (1.0 + 0.055) * Math.pow(tempB, (1.0 / 2.4)) - 0.055;

        // Repeats the same rescale on the gamma-encoded values.
        if ( tempR > tempB && tempR > tempG && tempR > 1.0 ) {
            // Red is too big.
            tempG = tempG / tempR;
            tempB = tempB / tempR;
            tempR = 1.0;
        } else if (tempG > tempB && tempG > tempR && tempG > 1.0) {
            // Green is too big.
            tempR = tempR / tempG;
            tempB = tempB / tempG;
            tempG = 1.0;
        } else if (tempB > tempR && tempB > tempG && tempB > 1.0) {
            // Blue is too big.
            tempR = tempR / tempB;
            tempG = tempG / tempB;
            tempB = 1.0;
        }

        // The casts truncate toward zero, so 1.0 maps to 255 and 0.999 maps to 254.
        return new Rgb((int) (tempR * 255), (int)(tempG * 255), (int)(tempB * 255));
    }

    /**
     * n is the negated ratio of offsets from the point (0.3366, 0.1735). A y of exactly 0.1735
     * divides by zero and makes n infinite.
     */
    public static double xyToColorTemperature(double x, double y) {
        double n = -1 * ((x - 0.3366)/(y - 0.1735));
        double result = -949.86315 + 6253.80338 * Math.exp(n / 0.92159) + 28.70599 * Math.exp(n / 0.20039)
                + 0.00004 * Math.exp(n / 0.07125);
        return result;
    }
}
