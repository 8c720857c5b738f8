/*
 * Shows a floating button with a fan of mini buttons built from a menu resource, minus the hidden
 * ids. onCreate builds the menu; onCreateView sets the icon and margins and positions the item
 * container after the first layout; onResume adds and animates the item views or closes the
 * fragment. Tapping an item closes the fragment and sends its id as a local broadcast, received by
 * SpeedDialItemReceiver subclasses; the touch guard and the main button only close it.
 */
package com.zendelix.showcase.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendelix.framework.utils.DisplayUtils;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.mountnpass.R;
import com.zendelix.showcase.framework.navigation.NavigationMenuBuilder;

public class SpeedDialFragment extends BaseFragment implements View.OnClickListener {

  /**
   * Subclasses override onItemSelected; the intent from createIntent is sent through
   * LocalBroadcastManager, so a receiver must be registered there with createIntentFilter.
   */
  public static class SpeedDialItemReceiver extends BroadcastReceiver {

    private static final String ACTION_SPEED_DIAL_ITEM_SELECTED = "com.zendelix.showcase.SPEED_DIAL_ITEM_SELECTED";

    private static final String EXTRA_SELECTED_ITEM_ID = "selected_item_id";

    public static IntentFilter createIntentFilter() {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction(ACTION_SPEED_DIAL_ITEM_SELECTED);
      return intentFilter;
    }

    public static Intent createIntent(int speedDialItemId) {
      Intent intent = new Intent(ACTION_SPEED_DIAL_ITEM_SELECTED);
      intent.putExtra(EXTRA_SELECTED_ITEM_ID, speedDialItemId);
      return intent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (ACTION_SPEED_DIAL_ITEM_SELECTED.equals(intent.getAction())) {
        // A missing extra arrives as item id 0.
        onItemSelected(intent.getIntExtra(EXTRA_SELECTED_ITEM_ID, 0));
      }
    }

    /**
     * No-op by default.
     */
    public void onItemSelected(int menuItemId) {
    }
  }

  /**
   * Its clicks reach onClick with no MenuItem tag, so they only close the fragment.
   */
  private View touchGuard;
  private FloatingActionButton fab;
  private LinearLayout menuItemsLayout;

  private Menu speedDialMenu;

  /**
   * customMargins holds start, top, end and bottom in that order; hiddenItemIds and proItemIds may
   * be null.
   */
  public static SpeedDialFragment newInstance(boolean adjustForSplitScreen, int menuId, int[] hiddenItemIds, int fabIcon,
                                              int[] customMargins, int[] proItemIds) {
    SpeedDialFragment fragment = new SpeedDialFragment();
    Bundle args = new Bundle();
    args.putBoolean("adjust_for_split_screen", adjustForSplitScreen);
    args.putInt("menu_resource", menuId);
    args.putIntArray("hidden_item_ids", hiddenItemIds);
    args.putInt("fab_icon_resource", fabIcon);
    args.putIntArray("custom_margins", customMargins);
    args.putIntArray("pro_item_ids", proItemIds);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Reads the arguments without a null check, so the fragment must come from newInstance.
    speedDialMenu = new NavigationMenuBuilder(getContext())
        .inflate(getArguments().getInt("menu_resource"))
        .build();

    int[] hiddenItemIds = getArguments().getIntArray("hidden_item_ids");
    if (hiddenItemIds != null) {
      // Ids missing from the menu are ignored.
      for (int hiddenItemId : hiddenItemIds) {
        MenuItem hiddenItem = speedDialMenu.findItem(hiddenItemId);
        if (hiddenItem != null) {
          hiddenItem.setVisible(false);
        }
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_speed_dial, inflater, container);

    fab = (FloatingActionButton) layoutHolder.findView(R.id.fab);
    menuItemsLayout = (LinearLayout) layoutHolder.findView(R.id.menu_items_layout);

    fab.setImageResource(getArguments() != null
        ? getArguments().getInt("fab_icon_resource", 0)
        : 0);

    int[] customMargins = getArguments() != null ? getArguments().getIntArray("custom_margins") : null;
    // Margins apply only under RelativeLayout params; in right-to-left, {16, 8, 24, 32} gives left
    // 24, top 8, right 16, bottom 32.
    if (customMargins != null && fab.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
      RelativeLayout.LayoutParams layoutParams =
          (RelativeLayout.LayoutParams) fab.getLayoutParams();
      if (requireContext().getResources().getBoolean(R.bool.is_right_to_left)) {
        layoutParams.setMargins(customMargins[2], customMargins[1], customMargins[0], customMargins[3]);
      } else {
        layoutParams.setMargins(customMargins[0], customMargins[1], customMargins[2], customMargins[3]);
      }
      fab.setLayoutParams(layoutParams);
    }

    // The listener removes itself on its first call, so the positioning below runs once per
    // created view.
    fab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

      @Override
      public void onGlobalLayout() {
        boolean isRightToLeft = requireContext().getResources().getBoolean(R.bool.is_right_to_left);
        boolean isTabletPortrait =
            ScreenUtils.isTablet(requireContext()) && !ScreenUtils.isLandscape(requireActivity());
        fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (isTabletPortrait) {
          // Tablet portrait puts the row beside the button, centred on it: a button at y 1000 with
          // height 56 has centre 1028, so a 100 px row gets y 978.
          float centerY = fab.getY() + fab.getHeight() / 2f;

          if (isRightToLeft) {
            menuItemsLayout.setX(fab.getX() + DisplayUtils.dpToPx(requireContext(), 52f));
          } else {
            menuItemsLayout.setX(fab.getX() - menuItemsLayout.getWidth() -
                DisplayUtils.dpToPx(requireContext(), 12f));
          }
          menuItemsLayout.setY(centerY - menuItemsLayout.getHeight() / 2f);
        } else {
          // Otherwise the column sits 12dp above the button, shifted by 40dp from the button's
          // horizontal centre.
          float centerX = fab.getX() + fab.getWidth() / 2f;
          if (isRightToLeft) {
            menuItemsLayout.setX(centerX - DisplayUtils.dpToPx(requireContext(), 40f));
          } else {
            menuItemsLayout.setX(centerX - menuItemsLayout.getWidth() +
                DisplayUtils.dpToPx(requireContext(), 40f));
          }
          menuItemsLayout.setY(fab.getY() - menuItemsLayout.getHeight() -
              DisplayUtils.dpToPx(requireContext(), 12f));
        }

        boolean adjustForSplitScreen = getArguments() != null &&
            getArguments().getBoolean("adjust_for_split_screen", false);
        // In split screen on a tablet, both views move left by the screen width minus the
        // navigation bar height.
        if (ScreenUtils.isTablet(requireActivity()) && adjustForSplitScreen) {
          int width = getResources().getDisplayMetrics().widthPixels -
              DisplayUtils.getNavigationBarHeight(requireContext());
          fab.setTranslationX(-width);
          menuItemsLayout.setTranslationX(-width);
        }
      }
    });

    touchGuard = layoutHolder.findView(R.id.view_touch_guard);
    touchGuard.setOnClickListener(this);

    return layoutHolder.getContainerView();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Closes when no item is visible or the items were already added, so a second onResume of the
    // same view closes the speed dial instead of adding the items again.
    if (!speedDialMenu.hasVisibleItems() || menuItemsLayout.getChildCount() > 0) {
      getFragmentNavigator().closeFragment();
    } else {
      layoutMenuItems();
    }
  }

  private void layoutMenuItems() {
    // Layout rules follow the same tablet-portrait test as the positioning in onGlobalLayout: a
    // row beside the button or a column above it.
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) menuItemsLayout.getLayoutParams();
    boolean isTabletPortrait = ScreenUtils.isTablet(requireContext()) && !ScreenUtils.isLandscape(requireActivity());
    if (isTabletPortrait) {
      menuItemsLayout.setOrientation(LinearLayout.HORIZONTAL);

      layoutParams.removeRule(RelativeLayout.ABOVE);
      layoutParams.addRule(RelativeLayout.START_OF, fab.getId());
      layoutParams.addRule(RelativeLayout.ALIGN_TOP, fab.getId());
      layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    } else {
      menuItemsLayout.setOrientation(LinearLayout.VERTICAL);

      layoutParams.addRule(RelativeLayout.ABOVE, fab.getId());
      layoutParams.removeRule(RelativeLayout.START_OF);
      layoutParams.removeRule(RelativeLayout.ALIGN_TOP);
      layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    }

    fab.setVisibility(View.VISIBLE);
    fab.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        getFragmentNavigator().closeFragment();
      }
    });

    // Only visible items get a view, in menu order.
    for (int i = 0; i < speedDialMenu.size(); i++) {
      MenuItem menuItem = speedDialMenu.getItem(i);
      if (menuItem.isVisible()) {
        View menuItemView = createMenuItemView(menuItem);
        menuItemsLayout.addView(menuItemView);
      }
    }

    int itemCount = menuItemsLayout.getChildCount();
    // Walks from the last child so its delay index is 0: with three items the delays are 0, 80 and
    // 160 ms for children 2, 1 and 0.
    for (int i = itemCount - 1; i >= 0; i--) {
      View menuItemView = menuItemsLayout.getChildAt(i);
      if (isTabletPortrait) {
        FloatingActionButton miniFab = menuItemView.findViewById(R.id.mini_fab);
        animateItemIn(true, miniFab, Math.abs(itemCount - 1 - i));
        CardView cardView = menuItemView.findViewById(R.id.card_view);
        // Tablet portrait hides the label cards and animates only the mini buttons.
        cardView.setVisibility(View.GONE);
      } else {
        FloatingActionButton miniFab = menuItemView.findViewById(R.id.mini_fab);
        animateItemIn(false, miniFab, Math.abs(itemCount - 1 - i));
        CardView cardView = menuItemView.findViewById(R.id.card_view);
        animateItemIn(false, cardView, Math.abs(itemCount - 1 - i));
      }
    }
  }

  private View createMenuItemView(MenuItem item) {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View menuItemView = inflater.inflate(R.layout.list_item_speed_dial, menuItemsLayout, false);

    FloatingActionButton miniFab = menuItemView.findViewById(R.id.mini_fab);
    CardView cardView = menuItemView.findViewById(R.id.card_view);
    TextView titleView = menuItemView.findViewById(R.id.title_view);
    ImageView proImage = menuItemView.findViewById(R.id.pro_image);

    if (isProItem(item)) {
      proImage.setVisibility(View.VISIBLE);
    } else {
      proImage.setVisibility(View.GONE);
    }

    // The MenuItem in the tag is what onClick reads to pick the broadcast id.
    miniFab.setTag(item);
    cardView.setTag(item);

    miniFab.setImageDrawable(item.getIcon());
    miniFab.setOnClickListener(this);
    cardView.setOnClickListener(this);

    titleView.setText(item.getTitle());

    return menuItemView;
  }

  private boolean isProItem(MenuItem item) {
    int[] proItemIds = getArguments() != null ? getArguments().getIntArray("pro_item_ids") : null;

    if (proItemIds != null) {
      for (int id : proItemIds) {
        if (id == item.getItemId()) {
          return true;
        }
      }
    }

    return false;
  }

  private void animateItemIn(boolean horizontal, View view, int index) {
    // Each view starts at quarter scale, moved 8dp along its axis, then animates to full scale and
    // opacity; vertically it moves back by the same 8dp.
    float delta = DisplayUtils.dpToPxExact(requireContext(), 8f);

    view.setScaleX(0.25f);
    view.setScaleY(0.25f);
    if (horizontal) {
      view.setX(view.getX() + delta);
    } else {
      view.setY(view.getY() + delta);
    }

    // only the horizontal translation direction depends on the RTL/LTR property
    float translation = -delta;
    float horizontalTranslation =
        !requireContext().getResources().getBoolean(R.bool.is_right_to_left) ? translation : delta;

    // Items start in turn, 80 ms apart per index, each for the platform's short animation time.
    view.animate()
        .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
        .scaleX(1f)
        .scaleY(1f)
        .translationYBy(horizontal ? 0 : translation)
        .translationXBy(horizontal ? horizontalTranslation : 0)
        .alpha(1f)
        .setStartDelay(index * 80)
        .setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator())
        .start();
  }

  @Override
  public void onClick(View v) {
    MenuItem menuItem = (MenuItem) v.getTag();

    // The fragment closes before the broadcast, and closes even for views without a MenuItem tag.
    getFragmentNavigator().closeFragment();

    if (menuItem != null) {
      androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(SpeedDialItemReceiver.createIntent(menuItem.getItemId()));
    }
  }
}
