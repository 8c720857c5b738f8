/*
 * Lookup tables mapping each TrackingMode ordinal to a small case number for switches that handle
 * a subset of modes. Ordinals that are not assigned stay 0, meaning no case. SWITCH_ALL numbers
 * the four named modes from 1 to 4.
 */
package com.zendelix.showcase.map;

/**
 * Lookup tables from {@link TrackingMode} ordinals to switch case indices.
 */
public final class TrackingModeSwitchMapping {
    /**
     * Sized by values().length so every ordinal has a slot, including ones that are never
     * assigned.
     */
    public static final int[] SWITCH_NONE = new int[TrackingMode.values().length];
    public static final int[] SWITCH_ROTATING;
    public static final int[] SWITCH_ALL;

    static {
        SWITCH_NONE[TrackingMode.NONE.ordinal()] = 1;
        SWITCH_ROTATING = new int[TrackingMode.values().length];
        SWITCH_ROTATING[TrackingMode.FOLLOW_WITH_BEARING.ordinal()] = 1;
        SWITCH_ROTATING[TrackingMode.FOLLOW_WITH_HEADING.ordinal()] = 2;
        SWITCH_ALL = new int[TrackingMode.values().length];
        SWITCH_ALL[TrackingMode.NONE.ordinal()] = 1;
        SWITCH_ALL[TrackingMode.FOLLOW.ordinal()] = 2;
        SWITCH_ALL[TrackingMode.FOLLOW_WITH_BEARING.ordinal()] = 3;
        SWITCH_ALL[TrackingMode.FOLLOW_WITH_HEADING.ordinal()] = 4;
    }
}
