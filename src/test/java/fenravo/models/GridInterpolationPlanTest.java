/*
 * Checks the weights and point order that createInterpolationPlan gives for each grid
 * interpolation method. Points are chosen first with selectNearestFourGridPoints,
 * selectEnclosingGridCell or selectStructuredGridCell, and those lists are passed to the plan. An
 * unsheared grid gives exact bilinear and barycentric weights. In a sheared grid, the structured
 * methods must rebuild the site's coordinates. Outside the grid the strict methods throw, while
 * STRUCTURED_CELL_INTERPOLATION falls back to inverse-distance weighting and says so in the plan.
 */
package fenravo.models;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fenravo.exceptions.ErrorCode;
import fenravo.exceptions.GridException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Interpolation plans of every grid method at a site inside a cell, and the strict refusals. */
class GridInterpolationPlanTest {

    /**
     * At shear 0 the site lies in the cell from lon 0 to 1 and lat 50 to 51, at fractions tx = 0.2
     * and ty = 0.3.
     */
    private static final double LON = 0.2, LAT = 50.3;

    /**
     * 3x3 grid, x fastest, lat of row y is 49 + y; lon is x - 1 at shear 0, and rows further north
     * are shifted east and widened by shear * y, so the cells are skewed trapezoids.
     */
    private static Grid grid(double shear) {
        GridPoint[] points = new GridPoint[9];
        for (int id = 0; id < 9; id++) {
            int x = id % 3, y = id / 3;
            // At shear 0.4, row 1 (lat 50) has lons -1.0, 0.4, 1.8 and row 2 (lat 51) has -1.0,
            // 0.8, 2.6, while row 0 stays at -1, 0, 1.
            points[id] = new GridPoint(id, x, y, (float) ((x - 1) * (1 + shear * y) + shear * y), 49f + y);
        }
        return new Grid(points, 3, 3, 1f, 1f);
    }

    private static List<Integer> ids(SpatialInterpolationPlan plan) {
        return plan.points().stream().map(GridPoint::getId).toList();
    }

    @Test
    void eachMethodWeighsTheRightPointsInsideACell() throws GridException {
        Grid grid = grid(0);
        ArrayList<GridPoint> nearest = grid.selectNearestFourGridPoints((float) LON, (float) LAT);
        // Ordered by distance. Point 4 (0, 50) is nearest. Point 5 (1, 50) comes before 7 (0, 51)
        // because a degree of longitude at 50° N is only about 0.64 of a degree of latitude, and
        // point 3 (-1, 50) is farthest.
        assertEquals(List.of(4, 5, 7, 3), nearest.stream().map(GridPoint::getId).toList());

        SpatialInterpolationPlan idw = grid.createInterpolationPlan(GridInterpolationMethod.GEODESIC_IDW_4, LON, LAT, nearest);
        double[] d = idw.distancesKm();
        double norm = 0;
        // Inverse-square distance weights normalised to sum to 1.
        for (double di : d) norm += 1 / (di * di);
        double[] expected = new double[4];
        for (int i = 0; i < 4; i++) expected[i] = 1 / (d[i] * d[i]) / norm;
        assertArrayEquals(expected, idw.weights(), 1e-12);
        // The plan's first distance must equal Grid.calculateDistance from the site to the nearest
        // point.
        assertEquals(Grid.calculateDistance(new GridPoint(0, (float) LON, (float) LAT), nearest.get(0)), d[0], 1e-9);

        SpatialInterpolationPlan mean = grid.createInterpolationPlan(GridInterpolationMethod.UNWEIGHTED_MEAN_4, LON, LAT, nearest);
        assertArrayEquals(new double[] {0.25, 0.25, 0.25, 0.25}, mean.weights(), 0);
        SpatialInterpolationPlan np = grid.createInterpolationPlan(GridInterpolationMethod.NEAREST_GRID_POINT, LON, LAT, nearest);
        // Nearest-point planning keeps all four points in order but gives all the weight to the
        // first.
        assertArrayEquals(new double[] {1, 0, 0, 0}, np.weights(), 0);
        assertEquals(List.of(4, 5, 7, 3), ids(np));

        // Cell [1,1] [2,1] [1,2] [2,2]; tx = 0.2, ty = 0.3.
        ArrayList<GridPoint> cell = grid.selectEnclosingGridCell(LON, LAT);
        assertEquals(List.of(4, 5, 7, 8), cell.stream().map(GridPoint::getId).toList());
        assertEquals(cell, grid.selectStructuredGridCell(LON, LAT));
        // (1-tx)(1-ty) = 0.8·0.7 = 0.56, tx(1-ty) = 0.14, (1-tx)ty = 0.24 and tx·ty = 0.06, in
        // cell order 4, 5, 7, 8.
        double[] bilinear = {0.56, 0.14, 0.24, 0.06};
        for (GridInterpolationMethod m : List.of(GridInterpolationMethod.RECTILINEAR_BILINEAR,
                GridInterpolationMethod.STRUCTURED_GRID_BILINEAR, GridInterpolationMethod.STRUCTURED_CELL_INTERPOLATION)) {
            SpatialInterpolationPlan plan = grid.createInterpolationPlan(m, LON, LAT, cell);
            assertArrayEquals(bilinear, plan.weights(), 1e-6, m.name());
            assertEquals(List.of(4, 5, 7, 8), ids(plan));
            // A site inside the cell needs no fallback, so every bilinear method must report
            // "NONE".
            assertEquals("NONE", plan.fallback());
        }
        // Triangle [1,1] [2,2] [1,2] holds the site: weights 0.7, 0.2 and 0.1.
        SpatialInterpolationPlan stbi = grid.createInterpolationPlan(
                GridInterpolationMethod.STRUCTURED_TRIANGULAR_BARYCENTRIC, LON, LAT, cell);
        // Weights stay in cell order 4, 5, 7, 8. Check: 0.7·(0, 50) + 0.1·(0, 51) + 0.2·(1, 51) =
        // (0.2, 50.3). Point 5 gets 0 because ty > tx puts the site on the other side of the
        // diagonal from 4 to 8.
        assertArrayEquals(new double[] {0.7, 0, 0.1, 0.2}, stbi.weights(), 1e-6);
    }

    @Test
    void structuredMethodsReproduceTheSiteInASkewedTrapezoid() throws GridException {
        Grid grid = grid(0.4);
        ArrayList<GridPoint> cell = grid.selectStructuredGridCell(LON, LAT);
        // At lat 50.3 the western cell spans about lon -1.0 to 0.5, which holds lon 0.2, so points
        // 3, 4, 6 and 7 are chosen.
        assertEquals(List.of(3, 4, 6, 7), cell.stream().map(GridPoint::getId).toList());
        for (GridInterpolationMethod m : List.of(GridInterpolationMethod.STRUCTURED_GRID_BILINEAR,
                GridInterpolationMethod.STRUCTURED_TRIANGULAR_BARYCENTRIC,
                GridInterpolationMethod.STRUCTURED_CELL_INTERPOLATION)) {
            // In a skewed cell the weights have no simple closed form. Instead, the weighted
            // corner coordinates must reproduce the site to 1e-6.
            double[] w = grid.createInterpolationPlan(m, LON, LAT, cell).weights();
            double lon = 0, lat = 0;
            for (int i = 0; i < 4; i++) {
                lon += w[i] * cell.get(i).getLongitude();
                lat += w[i] * cell.get(i).getLatitude();
            }
            assertEquals(LON, lon, 1e-6, m.name());
            assertEquals(LAT, lat, 1e-6, m.name());
        }
    }

    @Test
    void strictMethodsRefuseASiteOutsideTheGridWhileSciFallsBack() throws GridException {
        Grid grid = grid(0);
        // (5, 60) lies east of lon 1 and north of lat 51, outside every cell.
        GridException outside = assertThrows(GridException.class, () -> grid.selectStructuredGridCell(5.0, 60.0));
        assertEquals(ErrorCode.GRID_LOCATION_OUTSIDE_DOMAIN, outside.getErrorCode());
        ArrayList<GridPoint> cell = grid.selectStructuredGridCell(LON, LAT);
        // A valid cell paired with an outside site is refused rather than extrapolated.
        GridException refused = assertThrows(GridException.class, () -> grid.createInterpolationPlan(
                GridInterpolationMethod.STRUCTURED_GRID_BILINEAR, 5.0, 60.0, cell));
        assertEquals(ErrorCode.GRID_INTERPOLATION_FAILED, refused.getErrorCode());

        ArrayList<GridPoint> nearest = grid.selectNearestFourGridPoints(5f, 60f);
        SpatialInterpolationPlan sci = grid.createInterpolationPlan(
                GridInterpolationMethod.STRUCTURED_CELL_INTERPOLATION, 5.0, 60.0, nearest);
        // With the nearest four points, the structured-cell method switches to geodesic IDW and
        // records why in the fallback.
        assertEquals("GEODESIC_IDW_4_OUTSIDE_STRUCTURED_CELL", sci.fallback());
    }
}
