/*
 * One point of a climate-model grid: its zero-based record position in the grid file (the id,
 * which is also the row of that point in every variable file), its native x and y indices and its
 * geographic longitude and latitude. A point built for a target location has no indices (-1).
 * Equality compares all five values, so interpolation plans and loader settings built from the
 * same grid records compare equal.
 */
package fenravo.models;

import java.util.Locale;
import java.util.Objects;

public class GridPoint {
    private final int id;
    private final int xIndex;
    private final int yIndex;
    private final float longitude;
    private final float latitude;

    public GridPoint(int id, int xIndex, int yIndex, float longitude, float latitude) {
        this.id = id;
        this.xIndex = xIndex;
        this.yIndex = yIndex;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * Builds a location that is not a grid record, such as the weather-file site.
     */
    public GridPoint(int id, float longitude, float latitude) {
        this(id, -1, -1, longitude, latitude);
    }

    public int getId() {
        return id;
    }

    public int getXIndex() {
        return xIndex;
    }

    public int getYIndex() {
        return yIndex;
    }

    public float getLongitude() {
        return longitude;
    }

    public float getLatitude() {
        return latitude;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof GridPoint)) return false;
        GridPoint point = (GridPoint) other;
        return id == point.id && xIndex == point.xIndex && yIndex == point.yIndex
                && Float.compare(longitude, point.longitude) == 0
                && Float.compare(latitude, point.latitude) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, xIndex, yIndex, longitude, latitude);
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "#%d [%d,%d] (%.4f, %.4f)", id, xIndex, yIndex, longitude, latitude);
    }
}
