/*
 * The grid file of a climate model as loaded from disk: the declared number of x and y points,
 * the nominal x and y increments and every grid point in file order (x fastest, then y). Built
 * only by File.readGridFile and shared through GridCache, so it never changes after construction;
 * the getter hands out a copy of the point array.
 */
package fenravo.models;

public final class GridData {
    private final int numXPoints;
    private final int numYPoints;
    private final float xStep;
    private final float yStep;
    private final GridPoint[] gridPoints;

    public GridData(int numXPoints, int numYPoints, float xStep, float yStep, GridPoint[] gridPoints) {
        this.numXPoints = numXPoints;
        this.numYPoints = numYPoints;
        this.xStep = xStep;
        this.yStep = yStep;
        this.gridPoints = gridPoints.clone();
    }

    public GridPoint[] getGridPoints() {
        return gridPoints.clone();
    }

    public int getNumXPoints() {
        return numXPoints;
    }

    public int getNumYPoints() {
        return numYPoints;
    }

    public float getXStep() {
        return xStep;
    }

    public float getYStep() {
        return yStep;
    }
}
