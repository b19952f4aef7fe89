/*
 * Holds a colour in HSV form and converts it to Rgb by the usual six-sector method; the setters
 * change it in place.
 */
package de.jallator.plugin.nativeconnector.common.color;

/**
 * A colour as hue, saturation and value, each from 0 to 1 (the hue as a fraction of a turn).
 */
public class Hsv {

    private double h;
    private double s;
    private double v;

    public Hsv(double h, double s, double v) {
        this.h = h;
        this.s = s;
        this.v = v;
    }

    public Hsv(Hsv val) {
        this(val.getH(), val.getS(), val.getV());
    }

    public double getH() {
        return h;
    }

    public void setH(double h) {
        this.h = h;
    }

    public double getS() {
        return s;
    }

    public void setS(double s) {
        this.s = s;
    }

    public double getV() {
        return v;
    }

    public void setV(double v) {
        this.v = v;
    }

    public Rgb toRgb() {
        // Only the fraction of h counts, so 1.25 acts as 0.25 and -0.25 as 0.75; multiplied by
        // six, it falls in [0, 6).
        double hue = (h - Math.floor(h)) * 6.0;
        int sector = (int) Math.floor(hue);
        double f = hue - sector;
        double p = v * (1.0 - s);
        double q = v * (1.0 - s * f);
        double t = v * (1.0 - s * (1.0 - f));
        double r, g, b;
        // For h 0.5, s 1, v 1: hue is 3, sector 3, f 0, p 0 and q 1, which gives Rgb(0, 255, 255).
        switch (sector) {
            case 0: r = v; g = t; b = p; break;
            case 1: r = q; g = v; b = p; break;
            case 2: r = p; g = v; b = t; break;
            case 3: r = p; g = q; b = v; break;
            case 4: r = t; g = p; b = v; break;
            default: r = v; g = p; b = q; break;
        }
        // Each part is scaled to 0-255 and rounded, and Rgb clamps the result as well.
        return new Rgb((int) Math.round(r * 255), (int) Math.round(g * 255), (int) Math.round(b * 255));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Hsv)) {
            return false;
        }
        Hsv hsv = (Hsv) other;
        // Double.compare treats NaN as equal to itself and 0.0 as unlike -0.0, which matches
        // hashCode.
        return Double.compare(h, hsv.h) == 0 && Double.compare(s, hsv.s) == 0 && Double.compare(v, hsv.v) == 0;
    }

    @Override
    public int hashCode() {
        return Double.valueOf(h).hashCode() * 31 * 31 + Double.valueOf(s).hashCode() * 31 + Double.valueOf(v).hashCode();
    }
}
