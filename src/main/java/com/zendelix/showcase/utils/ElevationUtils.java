package com.zendelix.showcase.utils;

import com.zendelix.sdk.objects.ApiLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers of the elevation profile: a denser copy of a short geometry and the profile's extent
 * (elevation range, length and the distance of each drawn point from the start).
 */
public final class ElevationUtils {

    private ElevationUtils() {
    }

    /**
     * The geometry with points added along its segments, so that the profile has about one point
     * every {@code spacing} metres: every original point is kept (peaks stay), and each segment
     * longer than the spacing gets evenly spread points in between, their position and altitude
     * interpolated linearly. At most {@code maxCount} points come out when the original points allow
     * it (the spacing grows to fit); a non-positive spacing spreads {@code maxCount} points over the
     * length. Fewer than two points or a zero length give the points unchanged.
     */
    public static List<ApiLocation> resample(List<ApiLocation> coordinates, int maxCount, int spacing) {
        if (coordinates == null || coordinates.size() < 2) {
            return coordinates;
        }
        double length = 0;
        for (int i = 1; i < coordinates.size(); i++) {
            length += coordinates.get(i - 1).distanceTo(coordinates.get(i));
        }
        if (!(length > 0)) {
            return coordinates;
        }
        double step = spacing > 0 ? spacing : length / Math.max(1, maxCount - 1);
        // The inserted points may number maxCount minus the original points; the step grows so that
        // the whole length needs no more than that.
        int insertable = Math.max(0, maxCount - coordinates.size());
        if (insertable == 0) {
            return coordinates;
        }
        // Each segment gets ceil(segment / step) - 1 < segment / step points, so their sum stays
        // below length / step <= insertable.
        step = Math.max(step, length / insertable);

        List<ApiLocation> result = new ArrayList<>(maxCount);
        result.add(coordinates.get(0));
        for (int i = 1; i < coordinates.size(); i++) {
            ApiLocation from = coordinates.get(i - 1);
            ApiLocation to = coordinates.get(i);
            double segment = from.distanceTo(to);
            int extra = (int) Math.ceil(segment / step) - 1;
            for (int k = 1; k <= extra; k++) {
                result.add(interpolate(from, to, (double) k / (extra + 1)));
            }
            result.add(to);
        }
        return result;
    }

    private static ApiLocation interpolate(ApiLocation from, ApiLocation to, double fraction) {
        Double altitude = null;
        if (from.hasAltitude() && to.hasAltitude()) {
            altitude = from.getAltitude() + (to.getAltitude() - from.getAltitude()) * fraction;
        } else if (from.hasAltitude() || to.hasAltitude()) {
            // One known altitude is carried into the gap rather than leaving it without one.
            altitude = from.hasAltitude() ? from.getAltitude() : to.getAltitude();
        }
        return ApiLocation.builder()
                .latitude(from.getLatitude() + (to.getLatitude() - from.getLatitude()) * fraction)
                .longitude(from.getLongitude() + (to.getLongitude() - from.getLongitude()) * fraction)
                .altitude(altitude)
                .build();
    }

    /**
     * The profile's extent: the lowest and highest altitude of the full geometry
     * ({@code coordinates}, so a simplified drawing loses no peak), its length, and for each drawn
     * point ({@code locations}) its distance from the start. The drawn points' distances are
     * measured along them and scaled to the full geometry's length, so the last one equals the
     * length even when the drawing was simplified.
     */
    public static ElevationStatistics computeStatistics(List<ApiLocation> coordinates, List<ApiLocation> locations) {
        ElevationStatistics statistics = new ElevationStatistics();
        if (coordinates != null) {
            for (ApiLocation location : coordinates) {
                if (location.hasAltitude()) {
                    double altitude = location.getAltitude();
                    if (!statistics.hasMinElevation || altitude < statistics.minElevation) {
                        statistics.minElevation = altitude;
                    }
                    if (!statistics.hasMaxElevation || altitude > statistics.maxElevation) {
                        statistics.maxElevation = altitude;
                    }
                    statistics.hasMinElevation = true;
                    statistics.hasMaxElevation = true;
                }
            }
            for (int i = 1; i < coordinates.size(); i++) {
                statistics.length += coordinates.get(i - 1).distanceTo(coordinates.get(i));
            }
        }

        List<ApiLocation> drawn = locations != null ? locations : coordinates;
        if (drawn == null || drawn.isEmpty()) {
            statistics.distances = Collections.emptyList();
            return statistics;
        }
        List<Double> distances = new ArrayList<>(drawn.size());
        double along = 0;
        distances.add(0.0);
        for (int i = 1; i < drawn.size(); i++) {
            along += drawn.get(i - 1).distanceTo(drawn.get(i));
            distances.add(along);
        }
        if (along > 0 && statistics.length > 0 && along != statistics.length) {
            double factor = statistics.length / along;
            for (int i = 0; i < distances.size(); i++) {
                distances.set(i, distances.get(i) * factor);
            }
        } else if (!(statistics.length > 0)) {
            statistics.length = along;
        }
        statistics.distances = distances;
        return statistics;
    }

    /** The extent of a profile, see {@link #computeStatistics}. */
    public static final class ElevationStatistics {
        private boolean hasMinElevation;
        private boolean hasMaxElevation;
        private double minElevation;
        private double maxElevation;
        private double length;
        private List<Double> distances = Collections.emptyList();

        public boolean hasMinElevation() {
            return hasMinElevation;
        }

        public double getMinElevation() {
            return minElevation;
        }

        public boolean hasMaxElevation() {
            return hasMaxElevation;
        }

        public double getMaxElevation() {
            return maxElevation;
        }

        public boolean hasLength() {
            return length > 0;
        }

        public double getLength() {
            return length;
        }

        /** The distance of each drawn point from the start, in metres. */
        public List<Double> getDistances() {
            return distances;
        }
    }
}
