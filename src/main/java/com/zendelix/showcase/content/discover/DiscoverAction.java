package com.zendelix.showcase.content.discover;

import android.view.View;

import androidx.core.util.Pair;

import com.zendelix.sdk.objects.project.DiscoverPage;
import com.zendelix.showcase.content.DiscoverPageIntents;
import com.zendelix.showcase.modules.DiscoverPageModuleFragment;

import java.util.List;

/**
 * Enumeration of supported actions on a discover card view.
 */
public enum DiscoverAction {

	/**
	 * Triggered when the user wants to open more details of the discover page.
	 */
	OPEN_DESCRIPTION;

	/**
	 * Runs this action on the given fragment. OPEN_DESCRIPTION opens a module built from the page,
	 * using the constant's name as its tag.
	 */
	public void perform(DiscoverPageModuleFragment fragment, DiscoverPage page, List<Pair<View, String>> sharedElements) {
		switch (this) {
			case OPEN_DESCRIPTION:
				fragment.showDialog(DiscoverPageIntents.create(page), OPEN_DESCRIPTION.name());
				break;
		}
	}
}
