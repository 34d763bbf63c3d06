package app.vision;

import java.util.Comparator;

/**
 * Orders {@link ModelNode}s by descending
 * {@link VehicleRenderer#distanceToCameraSq distanceToCameraSq} of their centers.
 */
public final class DepthComparator implements Comparator {
    public final VehicleRenderer vehicle;

    public DepthComparator(VehicleRenderer vehicle) { this.vehicle = vehicle; }   // DepthComparator.<init>()

    @Override
    public int compare(Object lhsObj, Object rhsObj) {
        ModelNode lhs = (ModelNode)lhsObj;
        ModelNode rhs = (ModelNode)rhsObj;
        float dl = VehicleRenderer.distanceToCameraSq(vehicle, lhs.center);
        float dr = VehicleRenderer.distanceToCameraSq(vehicle, rhs.center);
        // Arguments are reversed so the farthest node sorts first: squared distances 9 and 4 put
        // the 9 node ahead. Distances are recomputed on every comparison.
        return Float.compare(dr, dl);
    }   // DepthComparator.compare()

}   // class DepthComparator
