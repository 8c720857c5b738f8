package com.zendelix.showcase.framework;

import android.view.View;

import com.zendelix.showcase.map.MapBoxFragment;

/**
 * The location button of the map: a tap hands an action to the map, which switches to the next
 * tracking mode.
 */
public final class MapActionButton {

    /**
     * An action on the map, run once the map's controller is there.
     */
    public interface Listener {
        void onMapAction(MapBoxFragment.MapBoxController controller);
    }

    /**
     * Carries an action to the map.
     */
    public interface ActionHandler {
        void perform(Listener listener);
    }

    private MapActionButton() {
    }

    public static void bind(View button, ActionHandler handler) {
        button.setOnClickListener(v -> handler.perform(
                controller -> controller.setTrackingMode(controller.getTrackingMode().next())));
    }
}
