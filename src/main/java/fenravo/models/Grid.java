/*
 * Spatial lookups on one climate-model grid and the interpolation plan of every
 * GridInterpolationMethod. The grid keeps its points in file order and indexes them by their
 * (x, y) indices. selectNearestFourGridPoints ranks every point by great-circle distance;
 * selectEnclosingGridCell finds the rectilinear cell between the longitude and latitude axes;
 * selectStructuredGridCell searches index space for the quad whose geographic outline holds the
 * location. createInterpolationPlan then turns the selected points into weights: geodesic inverse
 * distance (power 2), unweighted mean or nearest point over the four nearest; rectilinear
 * bilinear; strict inverse bilinear or triangular barycentric inside a structured cell; and the
 * adaptive structured-cell method, which uses bilinear on a convex cell, triangles on a distorted
 * one and inverse distance when the location is in no cell. Cell corners are always ordered x
 * fastest: [i,j] [i+1,j] [i,j+1] [i+1,j+1]. A grid whose x axis spans the whole circle wraps from
 * its last column to its first.
 */
package fenravo.models;

import fenravo.Constants;
import fenravo.config.FWGConfig;
import fenravo.exceptions.ErrorCode;
import fenravo.exceptions.GridException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Grid {
    /** Inverse-distance power of the geodesic IDW method. */
    static final int IDW_POWER = 2;
    /** Slack, in cell fractions or barycentric units, for a location on a cell edge. */
    private static final double EDGE_TOLERANCE = 1.0e-9;
    /** Smallest cell or triangle area, in square degrees, that is not degenerate. */
    private static final double DEGENERATE_AREA = 1.0e-12;

    private final GridPoint[] points;
    private final int numX;
    private final int numY;
    private final int originX;
    private final int originY;
    private final boolean periodicX;
    private final Map<Long, GridPoint> byIndex = new HashMap<>();

    public Grid(GridPoint[] points, int numX, int numY, float xStep, float yStep) {
        this.points = points.clone();
        this.numX = numX;
        this.numY = numY;
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        for (GridPoint point : this.points) {
            minX = Math.min(minX, point.getXIndex());
            minY = Math.min(minY, point.getYIndex());
            byIndex.put(key(point.getXIndex(), point.getYIndex()), point);
        }
        this.originX = this.points.length == 0 ? 0 : minX;
        this.originY = this.points.length == 0 ? 0 : minY;
        // A global grid, e.g. 288 columns of 1.25 degrees, closes the circle between its last and
        // first column.
        this.periodicX = numX > 1 && Math.abs(numX * (double) xStep - 360.0) <= 1.0e-3 * xStep;
    }

    /** Normalises a longitude to [-180, 180); 190 becomes -170 and 180 becomes -180. */
    public static float correctLongitude(float lon) {
        float corrected = (float) wrap(lon);
        return corrected >= 180f ? corrected - 360f : corrected;
    }

    /** Great-circle (haversine) distance in km on a sphere of FWGConfig.getEarthRadiusKm(). */
    public static double calculateDistance(GridPoint a, GridPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians((double) b.getLongitude() - a.getLongitude());
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2.0 * FWGConfig.getEarthRadiusKm() * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /** The four grid points nearest the location, nearest first (ties by record id). */
    public ArrayList<GridPoint> selectNearestFourGridPoints(float lon, float lat) throws GridException {
        return selectNearestFourGridPoints(lon, lat, null);
    }

    /**
     * Same as above, but skips records that the mask marks invalid for its variables.
     */
    ArrayList<GridPoint> selectNearestFourGridPoints(float lon, float lat, VariableValidityMask mask)
            throws GridException {
        GridPoint target = new GridPoint(-1, correctLongitude(lon), lat);
        int count = Constants.FOUR_POINT_INTERPOLATION;
        GridPoint[] best = new GridPoint[count];
        double[] bestDistance = new double[count];
        int found = 0;
        for (GridPoint point : points) {
            if (mask != null && !mask.isValid(point)) continue;
            double distance = calculateDistance(target, point);
            // Insertion into the sorted short list; a later point with an equal distance never
            // displaces an earlier one, and file order is id order.
            int position = found;
            while (position > 0 && bestDistance[position - 1] > distance) position--;
            if (position >= count) continue;
            for (int move = Math.min(found, count - 1); move > position; move--) {
                best[move] = best[move - 1];
                bestDistance[move] = bestDistance[move - 1];
            }
            best[position] = point;
            bestDistance[position] = distance;
            if (found < count) found++;
        }
        if (found < count) {
            throw new GridException(ErrorCode.GRID_POINT_NOT_FOUND,
                    "Grid has fewer than " + count + (mask == null ? "" : " valid") + " points for "
                            + mask(mask) + "interpolation; found " + found);
        }
        return new ArrayList<>(List.of(best));
    }

    /**
     * The rectilinear cell whose longitude and latitude axes bracket the location. The axes are
     * read from the first row and the first column of the grid.
     */
    public ArrayList<GridPoint> selectEnclosingGridCell(double lon, double lat) throws GridException {
        if (numX < 2 || numY < 2) {
            throw new GridException(ErrorCode.GRID_CELL_NOT_FOUND,
                    "A grid cell needs at least two points on each axis");
        }
        double[] lonOffsets = new double[numX];
        double[] latAxis = new double[numY];
        GridPoint first = point(originX, originY);
        if (first == null) throw cellNotFound(originX, originY);
        for (int i = 1; i < numX; i++) {
            GridPoint previous = point(originX + i - 1, originY), current = point(originX + i, originY);
            if (previous == null || current == null) throw cellNotFound(originX + i, originY);
            lonOffsets[i] = lonOffsets[i - 1] + delta(current.getLongitude(), previous.getLongitude());
        }
        for (int j = 0; j < numY; j++) {
            GridPoint current = point(originX, originY + j);
            if (current == null) throw cellNotFound(originX, originY + j);
            latAxis[j] = current.getLatitude();
        }
        // Offsets grow along the axis; a westward axis is mirrored so the search below only
        // handles increasing values.
        double sign = lonOffsets[numX - 1] < 0 ? -1.0 : 1.0;
        double target = wrap360(sign * (lon - first.getLongitude()));
        if (360.0 - target <= EDGE_TOLERANCE) target = 0.0;
        int i = -1;
        for (int k = 0; k < numX - 1 && i < 0; k++) {
            if (target >= sign * lonOffsets[k] - EDGE_TOLERANCE && target <= sign * lonOffsets[k + 1] + EDGE_TOLERANCE) {
                i = k;
            }
        }
        if (i < 0 && periodicX) i = numX - 1;
        int j = -1;
        for (int k = 0; k < numY - 1 && j < 0; k++) {
            double low = Math.min(latAxis[k], latAxis[k + 1]), high = Math.max(latAxis[k], latAxis[k + 1]);
            if (lat >= low - EDGE_TOLERANCE && lat <= high + EDGE_TOLERANCE) j = k;
        }
        if (i < 0 || j < 0) {
            throw new GridException(ErrorCode.GRID_LOCATION_OUTSIDE_DOMAIN, String.format(Locale.ROOT,
                    "Location (%.4f, %.4f) is outside the rectilinear grid", lon, lat));
        }
        return cell(originX + i, originY + j);
    }

    /**
     * The index-space quad (i..i+1, j..j+1) whose geographic outline holds the location, for
     * curvilinear and projected grids; the first quad in file order wins on a shared edge.
     */
    public ArrayList<GridPoint> selectStructuredGridCell(double lon, double lat) throws GridException {
        int columns = periodicX ? numX : numX - 1;
        for (int j = 0; j < numY - 1; j++) {
            for (int i = 0; i < columns; i++) {
                ArrayList<GridPoint> cell = cellOrNull(originX + i, originY + j);
                if (cell != null && triangularWeights(cell, lon, lat) != null) {
                    return cell;
                }
            }
        }
        throw new GridException(ErrorCode.GRID_LOCATION_OUTSIDE_DOMAIN, String.format(Locale.ROOT,
                "Location (%.4f, %.4f) is not inside any structured grid cell", lon, lat));
    }

    /**
     * Builds the plan of the method for the selected points: the four nearest points for IDW,
     * AVG4P and NP, or a cell in corner order for BI, SCI, SGBI and STBI.
     */
    public SpatialInterpolationPlan createInterpolationPlan(GridInterpolationMethod m, double lon, double lat,
                                                           ArrayList<GridPoint> cell) throws GridException {
        if (cell == null || cell.size() != Constants.GRID_CELL_POINT_COUNT) {
            throw new GridException(ErrorCode.GRID_INTERPOLATION_FAILED,
                    "Interpolation needs exactly " + Constants.GRID_CELL_POINT_COUNT + " grid points");
        }
        double[] distances = distances(cell, lon, lat);
        double[] weights;
        switch (m) {
            case GEODESIC_IDW_4:
                return inverseDistancePlan(m, cell, distances, "NONE");
            case UNWEIGHTED_MEAN_4:
                weights = new double[] {0.25, 0.25, 0.25, 0.25};
                return plan(m, "UNWEIGHTED_MEAN_4_NEAREST", cell, weights, distances, "NONE");
            case NEAREST_GRID_POINT:
                weights = new double[cell.size()];
                weights[nearest(distances)] = 1.0;
                return plan(m, "NEAREST_GRID_POINT", cell, weights, distances, "NONE");
            case RECTILINEAR_BILINEAR:
                return plan(m, "RECTILINEAR_BILINEAR", cell, rectilinearWeights(cell, lon, lat), distances, "NONE");
            case STRUCTURED_GRID_BILINEAR:
                if (!isStructuredCell(cell)) throw failed("Points are not a structured grid cell", cell);
                if (cellArea(cell, lon, lat) <= DEGENERATE_AREA) {
                    throw failed("Structured grid cell is degenerate", cell);
                }
                weights = bilinearWeights(cell, lon, lat);
                if (weights == null) throw failed("Location is outside the structured grid cell", cell);
                return plan(m, "STRUCTURED_GRID_INVERSE_BILINEAR", cell, weights, distances, "NONE");
            case STRUCTURED_TRIANGULAR_BARYCENTRIC:
                if (!isStructuredCell(cell)) throw failed("Points are not a structured grid cell", cell);
                weights = triangularWeights(cell, lon, lat);
                if (weights == null) throw failed("Location is in neither triangle of the structured grid cell", cell);
                return plan(m, "STRUCTURED_TRIANGULAR_BARYCENTRIC", cell, weights, distances, "NONE");
            case STRUCTURED_CELL_INTERPOLATION:
                return structuredCellPlan(m, cell, lon, lat, distances);
            default:
                throw new GridException(ErrorCode.GRID_INTERPOLATION_FAILED,
                        "Unsupported grid interpolation method: " + m.name());
        }
    }

    /**
     * Adapts the plan of one variable to its validity mask. Nearest-point methods choose their
     * four points among valid records only; cell methods give masked corners zero weight and
     * renormalise the rest. When every weighted corner is masked, SCI falls back to inverse
     * distance over the four nearest valid points and the other cell methods fail.
     */
    SpatialInterpolationPlan createMaskedInterpolationPlan(SpatialInterpolationPlan base, double lon, double lat,
                                                           ClimateVariable variable, VariableValidityMask mask)
            throws GridException {
        GridInterpolationMethod m = base.method();
        if (m == GridInterpolationMethod.GEODESIC_IDW_4 || m == GridInterpolationMethod.UNWEIGHTED_MEAN_4
                || m == GridInterpolationMethod.NEAREST_GRID_POINT) {
            ArrayList<GridPoint> valid = selectNearestFourGridPoints((float) lon, (float) lat, mask);
            SpatialInterpolationPlan plan = createInterpolationPlan(m, lon, lat, valid);
            return masked(plan, plan.algorithm(), plan.weights(), plan.fallback(), variable, mask,
                    rejectedNearer(lon, lat, valid, mask));
        }
        double[] weights = base.weights();
        int rejected = 0;
        double sum = 0;
        for (int i = 0; i < weights.length; i++) {
            if (!mask.isValid(base.points().get(i))) {
                weights[i] = 0;
                rejected++;
            }
            sum += weights[i];
        }
        if (rejected == 0) {
            return base.withVariableContext(variable, mask.metadata().file(), 0);
        }
        if (sum <= Constants.EPSILON) {
            if (m != GridInterpolationMethod.STRUCTURED_CELL_INTERPOLATION) {
                throw new GridException(ErrorCode.GRID_INTERPOLATION_FAILED, "Every weighted corner of the "
                        + m.displayName() + " cell is masked for " + variable.abbreviation(), mask.metadata().file());
            }
            ArrayList<GridPoint> valid = selectNearestFourGridPoints((float) lon, (float) lat, mask);
            SpatialInterpolationPlan plan = inverseDistancePlan(m, valid, distances(valid, lon, lat),
                    "GEODESIC_IDW_4_VALID_POINTS");
            return masked(plan, plan.algorithm(), plan.weights(), plan.fallback(), variable, mask, rejected);
        }
        for (int i = 0; i < weights.length; i++) weights[i] /= sum;
        return masked(base, base.algorithm(), weights, base.fallback(), variable, mask, rejected);
    }

    private SpatialInterpolationPlan structuredCellPlan(GridInterpolationMethod m, ArrayList<GridPoint> cell,
                                                        double lon, double lat, double[] distances) {
        if (isStructuredCell(cell)) {
            if (isConvex(cell, lon, lat)) {
                double[] weights = bilinearWeights(cell, lon, lat);
                if (weights != null) {
                    return plan(m, "STRUCTURED_CELL_INVERSE_BILINEAR", cell, weights, distances, "NONE");
                }
            }
            double[] weights = triangularWeights(cell, lon, lat);
            if (weights != null) {
                return plan(m, "STRUCTURED_TRIANGULAR_BARYCENTRIC", cell, weights, distances,
                        "TRIANGULAR_FOR_NON_CONVEX_OR_DEGENERATE_CELL");
            }
        }
        return inverseDistancePlan(m, cell, distances, "GEODESIC_IDW_4_OUTSIDE_STRUCTURED_CELL");
    }

    /** Weights proportional to 1/d^2; a point closer than DISTANCE_EPSILON takes all the weight. */
    private static SpatialInterpolationPlan inverseDistancePlan(GridInterpolationMethod m, List<GridPoint> cell,
                                                                double[] distances, String fallback) {
        double[] weights = new double[cell.size()];
        int nearest = nearest(distances);
        if (distances[nearest] <= Constants.DISTANCE_EPSILON) {
            weights[nearest] = 1.0;
        } else {
            double sum = 0;
            for (int i = 0; i < weights.length; i++) {
                weights[i] = 1.0 / Math.pow(distances[i], IDW_POWER);
                sum += weights[i];
            }
            for (int i = 0; i < weights.length; i++) weights[i] /= sum;
        }
        return plan(m, "GEODESIC_INVERSE_DISTANCE_POWER_" + IDW_POWER, cell, weights, distances, fallback);
    }

    /** Bilinear weights from the cell's own longitude and latitude spans. */
    private static double[] rectilinearWeights(List<GridPoint> cell, double lon, double lat) throws GridException {
        GridPoint c00 = cell.get(0), c10 = cell.get(1), c01 = cell.get(2);
        double xSpan = delta(c10.getLongitude(), c00.getLongitude());
        double ySpan = (double) c01.getLatitude() - c00.getLatitude();
        if (Math.abs(xSpan) <= Constants.EPSILON || Math.abs(ySpan) <= Constants.EPSILON) {
            throw failed("Rectilinear grid cell has no extent", cell);
        }
        double tx = delta(lon, c00.getLongitude()) / xSpan;
        double ty = (lat - c00.getLatitude()) / ySpan;
        if (!inUnitRange(tx) || !inUnitRange(ty)) throw failed("Location is outside the rectilinear grid cell", cell);
        tx = clamp(tx);
        ty = clamp(ty);
        return new double[] {(1 - tx) * (1 - ty), tx * (1 - ty), (1 - tx) * ty, tx * ty};
    }

    /**
     * Solves P(s,t) = location for the bilinear map of the quad in local degrees around the
     * location, or returns null when no solution lies inside the cell.
     */
    private static double[] bilinearWeights(List<GridPoint> cell, double lon, double lat) {
        double[][] c = local(cell, lon, lat);
        // Corners a=[i,j], b=[i+1,j], d=[i,j+1], e11=[i+1,j+1]; the location is the origin.
        double ex = c[1][0] - c[0][0], ey = c[1][1] - c[0][1];
        double fx = c[2][0] - c[0][0], fy = c[2][1] - c[0][1];
        double gx = c[0][0] - c[1][0] - c[2][0] + c[3][0], gy = c[0][1] - c[1][1] - c[2][1] + c[3][1];
        double hx = -c[0][0], hy = -c[0][1];
        double k2 = cross(gx, gy, fx, fy);
        double k1 = cross(ex, ey, fx, fy) + cross(hx, hy, gx, gy);
        double k0 = cross(hx, hy, ex, ey);
        double discriminant = k1 * k1 - 4 * k0 * k2;
        if (discriminant < 0) return null;
        // Stable roots: q/k2 and k0/q; when k2 is zero the cell is a parallelogram and only k0/q
        // exists.
        double q = -0.5 * (k1 + Math.copySign(Math.sqrt(discriminant), k1));
        double[] roots = {q != 0 ? k0 / q : Double.NaN, k2 != 0 ? q / k2 : Double.NaN};
        for (double t : roots) {
            if (!Double.isFinite(t) || !inUnitRange(t)) continue;
            double denX = ex + gx * t, denY = ey + gy * t;
            double s = Math.abs(denX) >= Math.abs(denY) ? (hx - fx * t) / denX : (hy - fy * t) / denY;
            if (!Double.isFinite(s) || !inUnitRange(s)) continue;
            s = clamp(s);
            t = clamp(t);
            return new double[] {(1 - s) * (1 - t), s * (1 - t), (1 - s) * t, s * t};
        }
        return null;
    }

    /**
     * Splits the quad along the diagonal that lies inside it and returns the barycentric weights
     * of the triangle holding the location (the fourth corner gets 0), or null.
     */
    private static double[] triangularWeights(List<GridPoint> cell, double lon, double lat) {
        double[][] c = local(cell, lon, lat);
        // The diagonal [i,j]-[i+1,j+1] is inside the quad when the other two corners lie on
        // opposite sides of it; otherwise [i+1,j]-[i,j+1] is used.
        double side1 = cross(c[3][0] - c[0][0], c[3][1] - c[0][1], c[1][0] - c[0][0], c[1][1] - c[0][1]);
        double side2 = cross(c[3][0] - c[0][0], c[3][1] - c[0][1], c[2][0] - c[0][0], c[2][1] - c[0][1]);
        int[][] triangles = side1 * side2 < 0
                ? new int[][] {{0, 1, 3}, {0, 3, 2}}
                : new int[][] {{0, 1, 2}, {1, 3, 2}};
        for (int[] triangle : triangles) {
            double[] a = c[triangle[0]], b = c[triangle[1]], d = c[triangle[2]];
            double det = (b[1] - d[1]) * (a[0] - d[0]) + (d[0] - b[0]) * (a[1] - d[1]);
            if (Math.abs(det) <= DEGENERATE_AREA) continue;
            double l1 = ((b[1] - d[1]) * (-d[0]) + (d[0] - b[0]) * (-d[1])) / det;
            double l2 = ((d[1] - a[1]) * (-d[0]) + (a[0] - d[0]) * (-d[1])) / det;
            double l3 = 1.0 - l1 - l2;
            if (l1 < -EDGE_TOLERANCE || l2 < -EDGE_TOLERANCE || l3 < -EDGE_TOLERANCE) continue;
            double[] lambda = {Math.max(0, l1), Math.max(0, l2), Math.max(0, l3)};
            double sum = lambda[0] + lambda[1] + lambda[2];
            double[] weights = new double[Constants.GRID_CELL_POINT_COUNT];
            for (int k = 0; k < 3; k++) weights[triangle[k]] = lambda[k] / sum;
            return weights;
        }
        return null;
    }

    /** Shoelace area of the quad [i,j] [i+1,j] [i+1,j+1] [i,j+1] in square degrees. */
    private static double cellArea(List<GridPoint> cell, double lon, double lat) {
        double[][] c = local(cell, lon, lat);
        int[] ring = {0, 1, 3, 2};
        double area = 0;
        for (int k = 0; k < 4; k++) {
            double[] p = c[ring[k]], n = c[ring[(k + 1) % 4]];
            area += p[0] * n[1] - n[0] * p[1];
        }
        return Math.abs(area) / 2;
    }

    private static boolean isConvex(List<GridPoint> cell, double lon, double lat) {
        if (cellArea(cell, lon, lat) <= DEGENERATE_AREA) return false;
        double[][] c = local(cell, lon, lat);
        int[] ring = {0, 1, 3, 2};
        int sign = 0;
        for (int k = 0; k < 4; k++) {
            double[] p = c[ring[k]], n = c[ring[(k + 1) % 4]], nn = c[ring[(k + 2) % 4]];
            double turn = cross(n[0] - p[0], n[1] - p[1], nn[0] - n[0], nn[1] - n[1]);
            int turnSign = turn > 0 ? 1 : turn < 0 ? -1 : 0;
            if (turnSign == 0 || (sign != 0 && turnSign != sign)) return false;
            sign = turnSign;
        }
        return true;
    }

    /** True when the points are the corners [i,j] [i+1,j] [i,j+1] [i+1,j+1] of this grid. */
    private boolean isStructuredCell(List<GridPoint> cell) {
        GridPoint c00 = cell.get(0);
        int i = c00.getXIndex(), j = c00.getYIndex();
        int next = i + 1 == originX + numX && periodicX ? originX : i + 1;
        return cell.get(1).getXIndex() == next && cell.get(1).getYIndex() == j
                && cell.get(2).getXIndex() == i && cell.get(2).getYIndex() == j + 1
                && cell.get(3).getXIndex() == next && cell.get(3).getYIndex() == j + 1;
    }

    private int rejectedNearer(double lon, double lat, List<GridPoint> valid, VariableValidityMask mask) {
        GridPoint target = new GridPoint(-1, correctLongitude((float) lon), (float) lat);
        double limit = calculateDistance(target, valid.get(valid.size() - 1));
        int rejected = 0;
        for (GridPoint point : points) {
            if (!mask.isValid(point) && calculateDistance(target, point) <= limit) rejected++;
        }
        return rejected;
    }

    private static SpatialInterpolationPlan masked(SpatialInterpolationPlan plan, String algorithm, double[] weights,
                                                   String fallback, ClimateVariable variable,
                                                   VariableValidityMask mask, int rejected) {
        return new SpatialInterpolationPlan(plan.method(), algorithm, plan.points(), weights, plan.distancesKm(),
                fallback, "EXCLUDE_MASKED_RECORDS_RENORMALIZED", variable.abbreviation(),
                mask.metadata().file(), rejected);
    }

    private static SpatialInterpolationPlan plan(GridInterpolationMethod m, String algorithm, List<GridPoint> cell,
                                                 double[] weights, double[] distances, String fallback) {
        return new SpatialInterpolationPlan(m, algorithm, cell, weights, distances, fallback, null);
    }

    private static double[] distances(List<GridPoint> cell, double lon, double lat) {
        GridPoint target = new GridPoint(-1, correctLongitude((float) lon), (float) lat);
        double[] distances = new double[cell.size()];
        for (int i = 0; i < distances.length; i++) distances[i] = calculateDistance(target, cell.get(i));
        return distances;
    }

    private static int nearest(double[] distances) {
        int nearest = 0;
        for (int i = 1; i < distances.length; i++) if (distances[i] < distances[nearest]) nearest = i;
        return nearest;
    }

    /** Corner coordinates in degrees relative to the location; longitudes wrap across 180. */
    private static double[][] local(List<GridPoint> cell, double lon, double lat) {
        double[][] c = new double[Constants.GRID_CELL_POINT_COUNT][];
        for (int k = 0; k < Constants.GRID_CELL_POINT_COUNT; k++) {
            c[k] = new double[] {delta(cell.get(k).getLongitude(), lon), (double) cell.get(k).getLatitude() - lat};
        }
        return c;
    }

    private GridPoint point(int x, int y) {
        return byIndex.get(key(x, y));
    }

    private ArrayList<GridPoint> cell(int i, int j) throws GridException {
        ArrayList<GridPoint> cell = cellOrNull(i, j);
        if (cell == null) throw cellNotFound(i, j);
        return cell;
    }

    private ArrayList<GridPoint> cellOrNull(int i, int j) {
        int next = i + 1 == originX + numX && periodicX ? originX : i + 1;
        GridPoint c00 = point(i, j), c10 = point(next, j), c01 = point(i, j + 1), c11 = point(next, j + 1);
        if (c00 == null || c10 == null || c01 == null || c11 == null) return null;
        return new ArrayList<>(List.of(c00, c10, c01, c11));
    }

    private static GridException cellNotFound(int i, int j) {
        return new GridException(ErrorCode.GRID_CELL_NOT_FOUND, "Grid has no point at index [" + i + "," + j + "]");
    }

    private static GridException failed(String message, List<GridPoint> cell) {
        StringBuilder corners = new StringBuilder();
        for (GridPoint point : cell) {
            if (corners.length() > 0) corners.append(' ');
            corners.append('[').append(point.getXIndex()).append(',').append(point.getYIndex()).append(']');
        }
        return new GridException(ErrorCode.GRID_INTERPOLATION_FAILED, message, corners.toString());
    }

    private static String mask(VariableValidityMask mask) {
        return mask == null ? "" : mask.metadata().id() + " ";
    }

    private static double cross(double ax, double ay, double bx, double by) {
        return ax * by - ay * bx;
    }

    private static boolean inUnitRange(double value) {
        return value >= -EDGE_TOLERANCE && value <= 1.0 + EDGE_TOLERANCE;
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /** Difference a - b in degrees of longitude, wrapped to [-180, 180). */
    private static double delta(double a, double b) {
        return wrap(a - b);
    }

    private static double wrap(double lon) {
        return wrap360(lon + 180.0) - 180.0;
    }

    private static double wrap360(double value) {
        double wrapped = value % 360.0;
        return wrapped < 0 ? wrapped + 360.0 : wrapped;
    }

    private static long key(int x, int y) {
        return ((long) x << 32) ^ (y & 0xffffffffL);
    }
}
