package com.zendelix.showcase.content.snippet;

import com.zendelix.showcase.framework.BaseFragment.FragmentBinding;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.zendelix.framework.utils.DisplayUtils;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.mapdata.PagerData;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.TextViewUtils;
import com.zendelix.showcase.framework.util.LocationConverter;
import com.zendelix.showcase.framework.views.StandardButton;

import java.util.List;

/**
 * A fragment that shows a gallery of snippets to be embedded inside a layout.
 * Use {@link #builder()} to get an instance of the {@link Builder} that creates it.
 */
public class SnippetGalleryFragment extends BaseFragment implements SnippetListFragment.ResultListener2, SnippetListFragment.ItemInfoListener, SnippetListFragment.PositionListener {

	private SnippetListFragment snippetList;

	/**
	 * Read from the arguments in onCreateView. setSnippets and onResult use it to hide the whole
	 * root view when a list is empty.
	 */
	private boolean autoHideIfEmpty;

	@FragmentBinding
	private SnippetListFragment.ResultListener2 pageListener;

	@FragmentBinding
	private SnippetListFragment.ItemInfoListener itemListener;

	@FragmentBinding
	private SnippetListFragment.PositionListener itemLongListener;

	@FragmentBinding
	private GalleryListener galleryListener;

	public static Builder builder() {
		return new Builder();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_ooi_snippets_gallery, inflater, container);

		// Views
		ViewGroup headerLayout = holder.findView(R.id.header_layout);
		TextView tvTitle = holder.findView(R.id.header_text_title);
		TextView tvSubtitle = holder.findView(R.id.header_text_subtitle);
		View headerButton = holder.findView(R.id.header_button);
		View largeButtonContainer = holder.findView(R.id.large_see_all_button_container);
		StandardButton largeButton = holder.findView(R.id.large_see_all_button);

		String title = null;
		String subtitle = null;
		boolean showButton = true;
		// -1 means no resource was set. Then the large button stays hidden and the layout's own
		// background is kept.
		@StringRes int largeButtonTextId = -1;
		// These defaults apply only when there are no arguments at all: then padding is added and
		// the header button shown. With arguments, a missing key means no padding. The Builder
		// always writes the button flag, which is false unless set.
		boolean addLargePadding = true;
		@ColorRes int backgroundColorResId = -1;
		if (getArguments() != null) {
			title = getArguments().getString("header_title");
			subtitle = getArguments().getString("header_subtitle");
			showButton = getArguments().getBoolean("header_show_button", true);
			autoHideIfEmpty = getArguments().getBoolean("auto_hide_if_empty", false);
			addLargePadding = getArguments().getBoolean("use_large_header_padding", false);
			backgroundColorResId = getArguments().getInt("background_color_res_id", -1);
			largeButtonTextId = getArguments().getInt("large_button_text_res_id", -1);
		}

		TextViewUtils.setTextOrHide(tvTitle, title);
		TextViewUtils.setTextOrHide(tvSubtitle, subtitle);

		// Add some padding to the header if needed
		if (addLargePadding) {
			// 16dp is converted to pixels. It replaces the title's top padding and the subtitle's
			// bottom padding; the other sides keep their values.
			int largeSize = DisplayUtils.dpToPx(requireContext(), 16.0f);
			tvTitle.setPadding(tvTitle.getPaddingLeft(), largeSize, tvTitle.getPaddingRight(), tvTitle.getPaddingBottom());
			tvSubtitle.setPadding(tvSubtitle.getPaddingLeft(), tvSubtitle.getPaddingTop(), tvSubtitle.getPaddingRight(), largeSize);
		}

		if (!showButton) {
			// Hide the header button
			headerButton.setVisibility(View.GONE);
		} else {
			// Button is visible
			headerButton.setOnClickListener(this::onHeaderButtonClicked);

			// If the title is hidden, align the subtitle below the header button
			if (tvTitle.getVisibility() == View.GONE) {
				// The cast requires the subtitle to sit in a RelativeLayout. Without a title, the
				// subtitle is placed below the header button.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvSubtitle.getLayoutParams();
				layoutParams.addRule(RelativeLayout.BELOW, R.id.header_button);
				tvSubtitle.setLayoutParams(layoutParams);
			}
		}

		// Check if a custom TextResId has been passed
		if (largeButtonTextId != -1) {
			largeButtonContainer.setVisibility(View.VISIBLE);
			largeButton.setOnClickListener(this::onSeeAllClicked);
			largeButton.setText(largeButtonTextId);
		} else {
			largeButtonContainer.setVisibility(View.GONE);
		}

		// Hide the header layout if all its elements are hidden
		if (tvTitle.getVisibility() == View.GONE
			&& tvSubtitle.getVisibility() == View.GONE
			&& headerButton.getVisibility() == View.GONE) {
			headerLayout.setVisibility(View.GONE);
		}

		// Check for custom background color
		if (backgroundColorResId != -1) {
			holder.getContainerView().setBackgroundColor(ContextCompat.getColor(requireContext(), backgroundColorResId));
		}

		// A list restored by the child fragment manager after recreation is reused instead of
		// adding another.
		snippetList = (SnippetListFragment) getChildFragmentManager().findFragmentById(R.id.fragment_container);
		if (snippetList == null && LocationConverter.canCommitTransaction(this)) {
			// The gallery's whole argument bundle, which starts from the bundle source's, is
			// passed on to the list.
			snippetList = SnippetListFragment.newInstance(getArguments()).build();
			getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, snippetList).commit();
		}

		return holder.getContainerView();
	}

	private void onHeaderButtonClicked(View ignore) {
		if (galleryListener != null) {
			galleryListener.onSeeAllRequested(this);
		}
	}

	private void onSeeAllClicked(View ignore) {
		if (galleryListener != null) {
			galleryListener.onSeeAllRequested(this);
		}
	}

	/**
	 * Set the data to be displayed.
	 *
	 * @param data The list of Snippets to display.
	 */
	public void setSnippets(List<OoiSnippet> data) {
		// Calls made before the list fragment exists are ignored, and their data is not kept.
		if (snippetList == null) {
			return;
		}

		// hideIfEmpty runs first, so an empty list hides the root. A null list also returns here,
		// after hideIfEmpty has made the root visible again when auto-hide is on.
		if (hideIfEmpty(data) || data == null) {
			return;
		}

		// Get max visible count
		int maxVisibleCount = -1;
		if (getArguments() != null) {
			maxVisibleCount = getArguments().getInt("max_visible_count", -1);
		}

		// Example: a max of 5 with 12 snippets shows the first 5, and with 3 snippets all 3 are
		// shown. subList is a view backed by data, not a copy.
		if (maxVisibleCount != -1) {
			// Set only a part of the elements
			snippetList.setSnippets(data.subList(0, Math.min(maxVisibleCount, data.size())));
		} else {
			// Set all elements
			snippetList.setSnippets(data);
		}
	}

	/**
	 * Returns true only when auto-hide is on, the view exists and the list is empty; in that case
	 * it hides the root. Any other list, including null, makes the root visible again. Without a
	 * view, nothing changes.
	 */
	private boolean hideIfEmpty(List<OoiSnippet> snippets) {
		if (!autoHideIfEmpty) {
			return false;
		}

		View rootView = getView();
		if (rootView == null) {
			return false;
		}

		if (snippets != null && snippets.isEmpty()) {
			rootView.setVisibility(View.GONE);
			return true;
		} else {
			rootView.setVisibility(View.VISIBLE);
			return false;
		}
	}

	@Override
	public void onResult(SnippetListFragment snippetList, PagerData<OoiSnippet> data) {
		// Paged results can also leave the gallery empty, so visibility is rechecked before the
		// result is forwarded.
		hideIfEmpty(data.getAllElements());
		if (pageListener != null) {
			pageListener.onResult(snippetList, data);
		}
	}

	@Override
	public void onItemInfo(SnippetListFragment snippetList, OoiSnippet ooi) {
		if (itemListener != null) {
			itemListener.onItemInfo(snippetList, ooi);
		}
	}

	@Override
	public void onPositionChanged(SnippetListFragment snippetList, OoiSnippet ooi, int position) {
		if (itemLongListener != null) {
			itemLongListener.onPositionChanged(snippetList, ooi, position);
		}
	}

	/**
	 * The builder class to create a {@link SnippetGalleryFragment} that will be
	 * embedded inside a different view.
	 */
	public static class Builder {

		private String headerTitle;

		private String headerSubtitle;

		private boolean showButton = false;

		private boolean autoHideFlag = false;

		private boolean useLargePadding = false;

		/**
		 * -1 means no limit: every snippet is shown.
		 */
		private int maxVisibleCount = -1;

		@ColorRes
		private int backgroundColorResId = -1;

		@StringRes
		private int largeButtonTextResId = -1;

		/**
		 * Supplies the base bundle. toBundle writes the gallery keys on top of it, so they replace
		 * any same-named keys from this source.
		 */
		private SnippetListFragment.SnippetListBuilder bundleSource = SnippetListFragment.newInstance();

		/**
		 * Set the top header title.
		 *
		 * @param headerTitle The title to show at the top of the gallery
		 * @return The builder
		 */
		public Builder setHeaderTitle(String headerTitle) {
			this.headerTitle = headerTitle;
			return this;
		}

		/**
		 * Set the gallery subtitle.
		 *
		 * @param headerSubtitle The subtitle to show in the header of the gallery
		 * @return The builder
		 */
		public Builder setHeaderSubtitle(String headerSubtitle) {
			this.headerSubtitle = headerSubtitle;
			return this;
		}

		/**
		 * Set whether to show the header button or not.
		 *
		 * @param showButton If true, the header button will be visible
		 * @return The builder
		 */
		public Builder setShowButton(boolean showButton) {
			this.showButton = showButton;
			return this;
		}

		/**
		 * Set whether the view should be automatically hidden if the data set
		 * is empty.
		 *
		 * @param autoHideFlag If true, a empty list passed to the gallery will hide it automatically
		 * @return The builder
		 */
		public Builder setAutoHideIfEmpty(boolean autoHideFlag) {
			this.autoHideFlag = autoHideFlag;
			return this;
		}

		/**
		 * Set the maximum number of elements that will be displayed by the gallery.
		 *
		 * @param maxVisibleCount The max number of visible elements
		 * @return The builder
		 */
		public Builder setMaxVisibleCount(int maxVisibleCount) {
			this.maxVisibleCount = maxVisibleCount;
			return this;
		}

		/**
		 * Set whether an extra padding should be added to the header items
		 *
		 * @param useLargePadding If true, extra spacing will be added above the title
		 *                        and below the subtitle
		 * @return The builder
		 */
		public Builder setUseLargePadding(boolean useLargePadding) {
			this.useLargePadding = useLargePadding;
			return this;
		}

		/**
		 * Set a custom background color for the fragment view.
		 *
		 * @param backgroundColorResId The color to use as background
		 * @return The builder
		 */
		public Builder setBackgroundColorResId(@ColorRes int backgroundColorResId) {
			this.backgroundColorResId = backgroundColorResId;
			return this;
		}

		/**
		 * Set the text for the large 'see all' button.
		 * The large button is only shown if a text has been set.
		 *
		 * @param largeButtonTextResId The text to show on the large button
		 * @return The builder
		 */
		public Builder setLargeButtonTextResId(@StringRes int largeButtonTextResId) {
			this.largeButtonTextResId = largeButtonTextResId;
			return this;
		}

		/**
		 * Set the snippet list builder whose arguments form the base of the gallery arguments.
		 *
		 * @param builder The snippet list builder containing all arguments to be passed into the gallery.
		 * @return The builder
		 */
		public Builder setBundleSource(SnippetListFragment.SnippetListBuilder builder) {
			this.bundleSource = builder;
			return this;
		}

		/**
		 * Every key is always written, with -1 or false when unset. The key names must match those
		 * read in onCreateView and setSnippets.
		 */
		public Bundle toBundle() {
			Bundle out = bundleSource.toBundle();
			out.putString("header_title", headerTitle);
			out.putString("header_subtitle", headerSubtitle);
			out.putBoolean("header_show_button", showButton);
			out.putInt("max_visible_count", maxVisibleCount);
			out.putBoolean("auto_hide_if_empty", autoHideFlag);
			out.putInt("background_color_res_id", backgroundColorResId);
			out.putInt("large_button_text_res_id", largeButtonTextResId);
			out.putBoolean("use_large_header_padding", useLargePadding);
			return out;
		}

		public SnippetGalleryFragment build() {
			SnippetGalleryFragment out = new SnippetGalleryFragment();
			out.setArguments(toBundle());
			return out;
		}
	}

	public interface GalleryListener {
		/**
		 * Called when the user clicks the header button or the large 'see all' button.
		 *
		 * @param fragment The {@link SnippetGalleryFragment} that is asking for the action
		 */
		void onSeeAllRequested(SnippetGalleryFragment fragment);
	}
}
