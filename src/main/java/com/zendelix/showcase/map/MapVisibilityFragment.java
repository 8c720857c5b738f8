package com.zendelix.showcase.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.modules.SplitScreenModuleFragment;

/**
 * Fragment without a view of its own that makes the map visible while it is resumed
 * and hides it again once it is removed.
 */
public class MapVisibilityFragment extends ModuleFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Reports a null view and returns none, as this fragment draws nothing itself.
        onViewAttached(null);
        return null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getMapControl().setMapVisible(true);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // A pause without removal keeps the map visible; onResume shows it again either way.
        if (isRemoving()) {
            getMapControl().setMapVisible(false);
            // a module that shows the map itself shows it again
            if (getParentFragment() instanceof SplitScreenModuleFragment) {
                ((SplitScreenModuleFragment) getParentFragment()).refreshAccessibility();
            }
        }
    }
}
