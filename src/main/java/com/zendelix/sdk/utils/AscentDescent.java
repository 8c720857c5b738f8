package com.zendelix.sdk.utils;

import com.zendelix.sdk.objects.ApiLocation;

import java.util.List;

/**
 * Total climb and drop along a line of locations.
 */
public class AscentDescent {

    /**
     * Returns {ascent, descent} in metres, both positive. Locations without an altitude are
     * skipped, so a gap joins the altitudes on either side of it.
     */
    public static double[] calculateFor(List<ApiLocation> locations) {
        double ascent = 0;
        double descent = 0;
        Double previous = null;

        if (locations != null) {
            for (ApiLocation location : locations) {
                if (location == null || !location.hasAltitude()) {
                    continue;
                }
                if (previous != null) {
                    double delta = location.getAltitude() - previous;
                    if (delta > 0) {
                        ascent += delta;
                    }
                    else {
                        descent -= delta;
                    }
                }
                previous = location.getAltitude();
            }
        }

        return new double[] { ascent, descent };
    }
}
