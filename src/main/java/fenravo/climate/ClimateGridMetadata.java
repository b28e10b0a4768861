/*
 * Describes a climate grid as numX by numY indexed cells, together with its coordinate reference,
 * companion grid-file resource, cell indexing and row order. The compact constructor replaces null
 * parts with legacy defaults before checking them, so every accessor returns a non-null value.
 * Interpolation support is not stored. It is read through the coordinate reference's topology, and
 * the supported list tests each GridInterpolationMethod constant in declaration order.
 */
package fenravo.climate;

import fenravo.models.GridInterpolationMethod;

import java.util.Arrays;
import java.util.List;

/** Indexed grid definition and representation-specific reference coordinates. */
public record ClimateGridMetadata(
        int numX,
        int numY,
        GridCoordinateReference coordinateReference,
        ClimateGridResource resource,
        GridIndexing indexing,
        GridRowOrder rowOrder) {
    /**
     * Legacy shape with the internal resource, which has an empty file name, so the
     * external-resource check below never applies.
     */
    public ClimateGridMetadata(
            int numX,
            int numY,
            GridCoordinateReference coordinateReference) {
        this(numX, numY, coordinateReference, ClimateGridResource.internalLegacy(),
                GridIndexing.UNSPECIFIED, GridRowOrder.UNSPECIFIED);
    }

    /**
     * Indexing and row order stay unspecified, so an external resource passed here meets the
     * explicit-ordering check at the end of the compact constructor.
     */
    public ClimateGridMetadata(
            int numX,
            int numY,
            GridCoordinateReference coordinateReference,
            ClimateGridResource resource) {
        this(numX, numY, coordinateReference, resource,
                GridIndexing.UNSPECIFIED, GridRowOrder.UNSPECIFIED);
    }

    public ClimateGridMetadata {
        if (numX < 0 || numY < 0) {
            throw new IllegalArgumentException("Grid dimensions cannot be negative");
        }
        coordinateReference = coordinateReference == null
                ? GridCoordinateReference.legacyRectilinear()
                : coordinateReference;
        resource = resource == null ? ClimateGridResource.internalLegacy() : resource;
        indexing = indexing == null ? GridIndexing.UNSPECIFIED : indexing;
        rowOrder = rowOrder == null ? GridRowOrder.UNSPECIFIED : rowOrder;
        // A zero record count or a zero dimension skips this check. Otherwise the count must equal
        // the cell total, so numX 4 and numY 3 require exactly 12 records. multiplyExact throws
        // ArithmeticException instead of wrapping when the product overflows an int.
        if (resource.recordCount() > 0 && numX > 0 && numY > 0
                && resource.recordCount() != Math.multiplyExact(numX, numY)) {
            throw new IllegalArgumentException(
                    "Grid record count does not equal numX * numY");
        }
        // A grid read from an external file must state how its records map to cells, so indexing
        // and row order must both report specified().
        if (resource.external() && (!indexing.specified() || !rowOrder.specified())) {
            throw new IllegalArgumentException(
                    "External schema grid requires explicit indexing and row order");
        }
    }

    public static ClimateGridMetadata legacyRectilinear() {
        return new ClimateGridMetadata(
                0,
                0,
                GridCoordinateReference.legacyRectilinear(),
                ClimateGridResource.internalLegacy(),
                GridIndexing.UNSPECIFIED,
                GridRowOrder.UNSPECIFIED);
    }

    public GridTopology topology() {
        return coordinateReference.topology();
    }

    public boolean supports(GridInterpolationMethod method) {
        return topology().supports(method);
    }

    public List<GridInterpolationMethod> supportedInterpolationMethods() {
        return Arrays.stream(GridInterpolationMethod.values())
                .filter(this::supports)
                .toList();
    }
}
