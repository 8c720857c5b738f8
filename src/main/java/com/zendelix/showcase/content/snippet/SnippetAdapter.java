/*
 * Binds OoiSnippet items to OoiSnippetView rows, with one view type per OoiType, and attaches
 * click, long-click and selection behaviour to each row. Two flags and an optional LongClickFilter
 * decide, item by item, which listeners are attached. A long click toggles the item's selection,
 * and in selection mode a plain tap is turned into performLongClick so that it toggles too. Action
 * mode callbacks are passed on to an optional ActionModeListener, and each bind records a teaser
 * view of the snippet with the content reach repository.
 */
package com.zendelix.showcase.content.snippet;

import android.os.Build;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.formatter.Formatter;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.ContentReachRepository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.showcase.content.ContentAdapter;
import com.zendelix.showcase.content.SnippetBindable;
import com.zendelix.showcase.content.SnippetLayouts;
import com.zendelix.showcase.content.snippet.views.OoiSnippetView;
import com.zendelix.showcase.framework.BaseFragment;

public class SnippetAdapter extends ContentAdapter<OoiSnippet> {

	private int teaserSize;

	/**
	 * When set, its first four values become the start, top, end and bottom padding of every
	 * created row view.
	 */
	@Nullable
	private int[] padding;

	private GlideRequests glide;

	/**
	 * Resource id of the theme's selectableItemBackground, resolved once in the constructor and
	 * applied to each created row.
	 */
	private int selectableBackground;

	private boolean clickable = true;

	private boolean longClickable = true;

	@Nullable
	private LongClickFilter longClickFilter;

	@Nullable
	private ClickListener clickListener;

	@Nullable
	private ActionModeListener selectionListener;

	public interface ClickListener {

		void onSnippetClick(OoiSnippet ooi);

	}

	/**
	 * allowsClick gates plain taps and allowsLongClick gates long clicks and selection taps; with
	 * no filter set, both are allowed for every item.
	 */
	public interface LongClickFilter {

		boolean allowsClick(OoiSnippet ooi);

		boolean allowsLongClick(OoiSnippet ooi);

	}

	public interface ActionModeListener {

		void onActionModeStarted(ActionMode mode);

		boolean onActionItemClicked(ActionMode mode, MenuItem item);

		void onActionModeDestroyed(ActionMode mode);

	}

	public SnippetAdapter(BaseFragment fragment, int teaserSize, @Nullable int[] padding, @Nullable int[] showIdsBitMask) {
		super(fragment, showIdsBitMask);

		this.glide = OAGlide.with(fragment);
		this.teaserSize = teaserSize;
		this.padding = padding;

		// Background using the selectableItemBackground attribute
		TypedValue outValue = new TypedValue();
		// Passing true resolves references, so outValue.resourceId holds the drawable resource
		// rather than a theme attribute.
		fragment.requireContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
		selectableBackground = outValue.resourceId;

		setComparator(new ContentAdapter.DefaultComparator());
	}

	@Override
	public int getViewType(OoiSnippet ooi) {
		// The ordinal is turned back into an OoiType by values()[viewType] in
		// onCreateItemViewHolder, so both sides must use the same enum.
		return ooi.getType().ordinal();
	}

	@Override
	public void onBindItem(OoiSnippet ooi, RecyclerView.ViewHolder holder) {
		if (holder instanceof SnippetViewHolder) {
			SnippetViewHolder snippetViewHolder = (SnippetViewHolder) holder;
			snippetViewHolder.setShowIds(shouldShowIds());
			snippetViewHolder.apply(getOax(), glide, getFormatter(), ooi);

			if (clickable) {
				if (longClickFilter == null || longClickFilter.allowsClick(ooi)) {
					snippetViewHolder.setClickListener(view -> {
						onItemClick(ooi, view);
					});
				} else {
					snippetViewHolder.setClickListener(null);
				}
			} else {
				snippetViewHolder.setClickListener(null);
			}

			if (longClickable) {
				if (longClickFilter == null || longClickFilter.allowsLongClick(ooi)) {
					snippetViewHolder.setLongClickListener(view -> {
						return onItemLongClick(ooi, view);
					});

					// With plain clicks off but long clicks allowed, a tap toggles selection only
					// in selection mode and is cleared otherwise; this is decided at bind time, so
					// rows must be rebound when selection mode changes.
					if (!clickable) {
						if (isSelectionMode()) {
							snippetViewHolder.setClickListener(view -> {
								onSelectionClick(ooi, view);
							});
						} else {
							snippetViewHolder.setClickListener(null);
						}
					}
				} else {
					snippetViewHolder.setLongClickListener(null);
				}
			} else {
				snippetViewHolder.setLongClickListener(null);
			}

			// Runs on every bind, so an item scrolled back into view is recorded again.
			RepositoryManager.instance(snippetViewHolder.itemView.getContext()).getContentReach().track(ContentReachRepository.InternalAspect.TEASER, ooi.getType(), ooi.getId());
		}
	}

	/**
	 * In selection mode a tap becomes performLongClick, which reaches onItemLongClick and toggles
	 * selection, but only when long clicks are enabled and allowed for the item; outside selection
	 * mode the tap goes to clickListener.
	 */
	private void onItemClick(OoiSnippet item, View view) {
		if (isSelectionMode()) {
			if (longClickable && (longClickFilter == null || longClickFilter.allowsLongClick(item))) {
				view.performLongClick();
			}
		} else {
			if (clickable && clickListener != null) {
				clickListener.onSnippetClick(item);
			}
		}
	}

	/**
	 * The result of setSelected is returned as the long-click consumed flag.
	 */
	private boolean onItemLongClick(OoiSnippet item, View view) {
		return setSelected(item, !isSelected(item));
	}

	private void onSelectionClick(OoiSnippet item, View view) {
		if (longClickFilter == null || longClickFilter.allowsLongClick(item)) {
			view.performLongClick();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
		// Reverses getViewType, so a view type of 0 yields the first OoiType constant.
		OoiType ooiType = OoiType.values()[viewType];
		OoiSnippetView view = new OoiSnippetView(parent.getContext(), ooiType, teaserSize);
		view.setLayoutParams(SnippetLayouts.createLayoutParams(parent.getContext(), teaserSize));

		// From API 23 the selectable drawable goes on the foreground, which draws over the content
		// and leaves the view's own background alone; older versions fall back to the background.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			view.setForeground(ContextCompat.getDrawable(parent.getContext(), selectableBackground));
		} else {
			view.setBackgroundResource(selectableBackground);
		}

		if (padding != null) {
			view.setPaddingRelative(padding[0], padding[1], padding[2], padding[3]);
		}

		return new SnippetViewHolder(view);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// The listener is told about the start only when the base class accepted creating the
		// mode.
		boolean ret = super.onCreateActionMode(mode, menu);

		if (ret && selectionListener != null) {
			selectionListener.onActionModeStarted(mode);
		}

		return ret;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// The listener runs before super, so it is notified before the base class handles the
		// destruction.
		if (selectionListener != null) {
			selectionListener.onActionModeDestroyed(mode);
		}

		super.onDestroyActionMode(mode);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Without a listener, false is returned and the action item click counts as unhandled.
		if (selectionListener != null) {
			return selectionListener.onActionItemClicked(mode, item);
		}

		return false;
	}

	public void setItemClickEnabled(boolean itemClickEnabled) {
		this.clickable = itemClickEnabled;
	}

	public void setItemLongClickEnabled(boolean itemLongClickEnabled) {
		this.longClickable = itemLongClickEnabled;
	}

	public void setLongClickFilter(@Nullable LongClickFilter longClickFilter) {
		this.longClickFilter = longClickFilter;
	}

	public void setClickListener(@Nullable ClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setSelectionListener(@Nullable ActionModeListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	/**
	 * Passes binding and listeners through to the wrapped OoiSnippetView; passing null to a setter
	 * removes the current listener.
	 */
	private static class SnippetViewHolder extends RecyclerView.ViewHolder implements SnippetBindable {

		private final OoiSnippetView snippetView;

		public SnippetViewHolder(OoiSnippetView itemView) {
			super(itemView);

			snippetView = itemView;
		}

		public void setShowIds(boolean showIds) {
			snippetView.setDebugShowIds(showIds);
		}

		@Override
		public void apply(OAX oax, GlideRequests glide, Formatter formatter, OoiSnippet ooi) {
			snippetView.apply(oax, glide, formatter, ooi);
		}

		public void setClickListener(@Nullable View.OnClickListener clickListener) {
			snippetView.setOnClickListener(clickListener);
		}

		public void setLongClickListener(@Nullable View.OnLongClickListener longClickListener) {
			snippetView.setOnLongClickListener(longClickListener);
		}
	}
}
