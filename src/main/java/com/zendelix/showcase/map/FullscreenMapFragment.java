package com.zendelix.showcase.map;

import com.zendelix.showcase.framework.ScreenChangeReceiver;

/**
 * The map on its own, fullscreen: while this screen is shown, MapFragment hides its buttons.
 */
public class FullscreenMapFragment extends MapVisibilityFragment {

    public static FullscreenMapFragment newInstance() {
        return new FullscreenMapFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        ScreenChangeReceiver.send(requireContext(), FullscreenMapFragment.class, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        ScreenChangeReceiver.send(requireContext(), FullscreenMapFragment.class, false);
    }
}
