package de.jallator.plugin.nativeview.common.AutoComplete;

/**
 * A place that the place service suggested: its label, its id at the service and, once looked up, its
 * coordinates.
 */
public class Location {

    private final String label;
    private final String locationId;
    private double latitude;
    private double longitude;

    public Location(String label, String locationId) {
        this.label = label;
        this.locationId = locationId;
    }

    public String getLabel() {
        return label;
    }

    public String getLocationId() {
        return locationId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** The label, which the suggestion list shows. */
    @Override
    public String toString() {
        return label;
    }
}
