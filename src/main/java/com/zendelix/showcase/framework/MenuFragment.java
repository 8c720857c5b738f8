/*
 * Builds a menu screen from a parcelled array of Item entries kept in the fragment arguments.
 * newInstance stores the title and the items. onCreateView reads the items back and makes one text
 * row per entry. A tap on a row goes to openItem, which builds the entry's fragment through the
 * activity's fragment factory and either shows it as a dialog or hands it to the navigator.
 * openItem is static, so other screens can open an Item the same way.
 */
package com.zendelix.showcase.framework;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zendelix.framework.utils.DisplayUtils;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.mountnpass.R;

import java.util.List;

/**
 * A module that lists entries ("items" argument); tapping one opens its fragment with its
 * arguments, a dialog as a dialog and anything else through the navigator.
 */
public class MenuFragment extends ModuleFragment {

  /** An entry: its title, an optional icon and the fragment class it opens with these arguments. */
  public static class Item implements Parcelable {

    final String title;
    @Nullable
    final Integer icon;
    final String fragmentClass;
    @Nullable
    final Bundle arguments;
    /** A module entry hands its title on as the module title. */
    final boolean module;

    /**
     * Package-private: other code builds items through createItem, which stores the fragment class
     * by name so the entry can be parcelled.
     */
    Item(String title, @Nullable Integer icon, String fragmentClass, @Nullable Bundle arguments, boolean module) {
      this.title = title;
      this.icon = icon;
      this.fragmentClass = fragmentClass;
      this.arguments = arguments;
      this.module = module;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // The write order here must match the read order in createFromParcel, because the parcel
      // holds no field names.
      dest.writeString(title);
      // writeValue is used because the icon may be null, which writeInt cannot carry.
      dest.writeValue(icon);
      dest.writeString(fragmentClass);
      dest.writeBundle(arguments);
      dest.writeInt(module ? 1 : 0);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
      @Override
      public Item createFromParcel(Parcel source) {
        // Java evaluates the arguments left to right, so the reads run in the same order as
        // writeToParcel; a module flag of 1 reads back as true and anything else as false.
        return new Item(source.readString(), (Integer) source.readValue(Integer.class.getClassLoader()),
            source.readString(), source.readBundle(Item.class.getClassLoader()), source.readInt() == 1);
      }

      @Override
      public Item[] newArray(int size) {
        return new Item[size];
      }
    };
  }

  public static Item createItem(String title, @Nullable Integer icon, Class<? extends Fragment> fragmentClass,
      @Nullable Bundle arguments, boolean module) {
    return new Item(title, icon, fragmentClass.getName(), arguments, module);
  }

  public static MenuFragment newInstance(String title, List<Item> items) {
    Bundle args = new Bundle();
    args.putString("module_title", title);
    // The items are stored as a Parcelable array; onCreateView reads it back and casts each
    // element to Item.
    args.putParcelableArray("items", items.toArray(new Item[0]));
    MenuFragment fragment = new MenuFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /** Opens the item's fragment: a dialog on the activity, any other fragment through the navigator. */
  public static void openItem(@NonNull FragmentActivity activity, @Nullable BaseFragment.FragmentNavigator navigator, @NonNull Item item) {
    Fragment fragment = activity.getSupportFragmentManager().getFragmentFactory()
        .instantiate(activity.getClassLoader(), item.fragmentClass);
    // The item's bundle is copied, so adding the module title does not change the bundle kept in
    // the Item, which is reused on every tap.
    Bundle arguments = item.arguments != null ? new Bundle(item.arguments) : new Bundle();
    if (item.module) {
      arguments.putString("module_title", item.title);
    }
    fragment.setArguments(arguments);
    // A dialog is shown with its class name as the tag. Any other fragment needs a navigator, and
    // with a null navigator nothing is shown.
    if (fragment instanceof DialogFragment) {
      ((DialogFragment) fragment).show(activity.getSupportFragmentManager(), item.fragmentClass);
    } else if (navigator != null) {
      navigator.navigateTo(fragment, null);
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container);
    setupToolbar(holder.findView(R.id.toolbar));

    LinearLayout list = new LinearLayout(requireContext());
    list.setOrientation(LinearLayout.VERTICAL);
    // With no arguments or no items the list stays empty, but the screen is still built.
    Parcelable[] items = getArguments() != null ? getArguments().getParcelableArray("items") : null;
    // One 16dp value serves as the row padding on all sides and as the gap between the icon and
    // the text.
    int padding = DisplayUtils.dpToPx(requireContext(), 16);
    if (items != null) {
      for (Parcelable parcelable : items) {
        Item item = (Item) parcelable;
        TextView entry = new TextView(requireContext());
        entry.setText(item.title);
        entry.setTextSize(16);
        entry.setPadding(padding, padding, padding, padding);
        if (item.icon != null) {
          // The icon is a resource id placed on the start side, so it moves to the right in
          // right-to-left layouts.
          entry.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, 0, 0, 0);
          entry.setCompoundDrawablePadding(padding);
        }
        // The listener captures this row's item, and requireActivity is called only at tap time.
        entry.setOnClickListener(v -> openItem(requireActivity(), getFragmentNavigator(), item));
        list.addView(entry);
      }
    }
    ScrollView scrollView = new ScrollView(requireContext());
    scrollView.addView(list);
    ((ViewGroup) holder.findView(R.id.fragment_container)).addView(scrollView);

    onViewAttached(holder.getContainerView());
    return holder.getContainerView();
  }
}
