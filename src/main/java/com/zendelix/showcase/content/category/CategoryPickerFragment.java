package com.zendelix.showcase.content.category;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.project.ContentType;
import com.zendelix.showcase.viewmodel.OoiPickerViewModel;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.TreePickerFragment;
import com.zendelix.showcase.framework.util.LocationConverter;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Module that lists content types as a flat tree. It reports the current selection, converted to
 * OoiTypes, to the bound SelectionListener.
 */
public class CategoryPickerFragment extends ModuleFragment implements TreePickerFragment.TreePickerCallback {

	private TreePickerFragment treePicker;
	private OoiPickerViewModel viewModel;
	private LoadingStateView loadingView;
	private Set<String> preselectedKeys;
	private Set<String> excludedTypes;
	@BaseFragment.FragmentBinding
	private SelectionListener listener;
	private boolean autoCloseOnSingleSelect = false;
	private boolean hideSingleSelectionRadio = false;

	/**
	 * Creates a new instance of a CategoryPickerFragment
	 *
	 * @param preselectedKeys     A set of strings that represent keys for selected categories.
	 * @param autoClose           If true, the picker will automatically close when a category selection is done
	 * @param hideSingleSelection If true, the single selection radio buttons will be hidden
	 * @param excludedTypes       Names of content types that are left out of the picker
	 * @return The new fragment
	 */
	public static CategoryPickerFragment newInstance(Set<String> preselectedKeys, boolean autoClose, boolean hideSingleSelection, Set<String> excludedTypes) {
		Bundle args = new Bundle();
		args.putInt("module_title_id", R.string.choose_category);
		// Null or empty sets are left out of the arguments. onCreateView reads a missing array as
		// an empty set.
		if (preselectedKeys != null && !preselectedKeys.isEmpty()) {
			args.putStringArray("preselected_items", preselectedKeys.toArray(new String[0]));
		}

		if (excludedTypes != null && !excludedTypes.isEmpty()) {
			args.putStringArray("types_to_exclude", excludedTypes.toArray(new String[0]));
		}
		args.putBoolean("auto_close_on_single_select", autoClose);
		args.putBoolean("hide_single_selection_radio_button", hideSingleSelection);
		CategoryPickerFragment fragment = new CategoryPickerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		viewModel = new ViewModelProvider(this).get(OoiPickerViewModel.class);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container);
		setupToolbar(holder.findView(R.id.toolbar));
		loadingView = holder.findView(R.id.loading_state);
		String[] aPreselectedKeys = null;
		if (getArguments() != null) {
			aPreselectedKeys = getArguments().getStringArray("preselected_items");
		}
		// From here on both sets are non-null, so later contains() calls need no null check.
		preselectedKeys = aPreselectedKeys != null ? new HashSet<>(Arrays.asList(aPreselectedKeys)) : new HashSet<>();
		String[] aExcludedTypes = null;
		if (getArguments() != null) {
			aExcludedTypes = getArguments().getStringArray("types_to_exclude");
		}
		excludedTypes = aExcludedTypes != null ? new HashSet<>(Arrays.asList(aExcludedTypes)) : new HashSet<>();

		autoCloseOnSingleSelect = getArguments() != null && getArguments().getBoolean("auto_close_on_single_select", false);
		hideSingleSelectionRadio = getArguments() != null && getArguments().getBoolean("hide_single_selection_radio_button", false);
		// A picker that the child fragment manager restored after recreation is reused rather than
		// added a second time. A new one is added only when none exists and the isSafe check
		// passes.
		treePicker = (TreePickerFragment) getChildFragmentManager().a("tree_picker_fragment");
		if (treePicker == null && LocationConverter.canCommitTransaction(this)) {
			treePicker = TreePickerFragment.newInstance(true, false, hideSingleSelectionRadio);
			getChildFragmentManager().a().b(R.id.fragment_container, treePicker, "tree_picker_fragment").d();
		}

		View rootView = holder.getContainerView();
		onViewAttached(rootView);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Stays BUSY until the observed list arrives. A null list is treated as a failed load.
		loadingView.setState(LoadingStateView.LoadingState.BUSY);
		viewModel.loadContentTypes().observe(
			viewLifecycleOwner(),
			this::showCategories
		);
	}

	private void showCategories(List<ContentType> contentTypes) {
		if (contentTypes != null) {
			loadingView.setState(LoadingStateView.LoadingState.IDLE);

			// Excluded types are removed in place from the delivered list, matched on the raw name
			// value.
			if (excludedTypes != null && !excludedTypes.isEmpty()) {
				Iterator<ContentType> it = contentTypes.iterator();
				while (it.hasNext()) {
					ContentType contentType = it.next();
					if (excludedTypes.contains(contentType.getName().mRawValue)) {
						it.remove();
					}
				}
			}
			treePicker.setItems(buildItems(contentTypes, preselectedKeys));
		} else {
			loadingView.setState(LoadingStateView.LoadingState.ERRONEOUS);
			// The retry tap sets BUSY again and asks the view model to reload.
			loadingView.setOnReloadClickListener(this::onNavigateUp);
		}
	}

	private void onNavigateUp(View unusedView) {
		loadingView.setState(LoadingStateView.LoadingState.BUSY);
		viewModel.reload();
	}

	private List<TreePickerFragment.TreeItem> buildItems(List<ContentType> contentTypes, Set<String> preselects) {
		List<TreePickerFragment.TreeItem> treeItems = new ArrayList<>();

		for (ContentType contentType : contentTypes) {
			// The title is what the user sees. The raw name is the key used both for preselection
			// and for the reported selection.
			TreePickerFragment.TreeItem item = new TreePickerFragment.TreeItem(contentType.getTitle(), contentType.getName().mRawValue, null, -1, null);
			item.setSelected(preselects.contains(contentType.getName().mRawValue));
			treeItems.add(item);
		}

		return treeItems;
	}

	@Override
	public void onChildSelectionChanged(TreePickerFragment.TreeItem item, boolean isSelected,
										List<TreePickerFragment.TreeItem> childItems) {
		if (listener != null) {
			// With auto close the module navigates back first, but the listener is still told
			// about the selection below.
			if (autoCloseOnSingleSelect) {
				navigateBack();
			}
			Set<String> allSelections = new HashSet<>();
			// The listener gets the picker's full current selection, not just the item that
			// changed.
			for (TreePickerFragment.TreeItem selectedItem : treePicker.getSelectedItems()) {
				allSelections.add(selectedItem.getKey());
			}
			listener.onSelectionChanged(this, toOoiTypes(allSelections));
		}
	}

	private List<OoiType> toOoiTypes(Set<String> types) {
		List<OoiType> typeList = new ArrayList<>();
		for (String type : types) {
			// Keys for which OoiType.from returns null are skipped, so the result can be shorter
			// than the selection.
			OoiType ooiType = OoiType.from(type);
			if (ooiType != null) {
				typeList.add(ooiType);
			}
		}
		return typeList;
	}

	public interface SelectionListener {
		void onSelectionChanged(CategoryPickerFragment category, List<OoiType> selectedTypes);
	}
}
