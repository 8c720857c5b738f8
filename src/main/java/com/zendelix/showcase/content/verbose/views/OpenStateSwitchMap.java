/*
 * Maps each OpenState ordinal to case numbers 1 to 4 for switch dispatch. Any constant not listed
 * keeps 0 and matches no case.
 */
package com.zendelix.showcase.content.verbose.views;

import com.zendelix.sdk.objects.ooi.OpenState;

public final class OpenStateSwitchMap {
    /**
     * Sized from values(), so every ordinal is a valid index.
     */
    public static final int[] $SwitchMap$com$zendelix$sdk$objects$ooi$OpenState = new int[OpenState.values().length];

    static {
        $SwitchMap$com$zendelix$sdk$objects$ooi$OpenState[OpenState.CLOSED.ordinal()] = 1;
        $SwitchMap$com$zendelix$sdk$objects$ooi$OpenState[OpenState.OPENED.ordinal()] = 2;
        $SwitchMap$com$zendelix$sdk$objects$ooi$OpenState[OpenState.PARTLY_OPENED.ordinal()] = 3;
        $SwitchMap$com$zendelix$sdk$objects$ooi$OpenState[OpenState.UNKNOWN.ordinal()] = 4;
    }
}
