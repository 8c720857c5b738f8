/*
 * Shared row binding for selectable map list items. It sets the selection box, title, subtitle,
 * badge and help icon from a MapItem, and dims rows that are disabled or not pro. For pay features
 * it observes billing data and shows its text once the product is available. The host dialog
 * fragment supplies the lifecycle for that observation and is the target for opening help pages.
 */
package com.zendelix.showcase.map.items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.zendelix.framework.utils.StringUtils;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.showcase.BillingViewModel;
import com.zendelix.showcase.billing.IBillingViewModel;
import com.zendelix.showcase.billing.ProductIdentifier;
import com.zendelix.showcase.content.verbose.KnowledgePageFragment;
import com.zendelix.showcase.framework.adapter.ViewHolderBase;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.framework.navigation.AppNavigationUtils;

abstract class MapItemViewHolder extends ViewHolderBase<MapItem> {

  /**
   * Source of SKU data, observed for the lifetime of the dialog host's view.
   */
  @NonNull
  private final BillingViewModel availability;
  @NonNull
  private final BaseDialogFragment dialogHost;
  @NonNull
  private final CompoundButton selectionBox = getViewFinder().findView(R.id.selection);
  @NonNull
  private final TextView titleView = getViewFinder().findView(com.zendelix.sdk.glide.R.id.title);
  @NonNull
  private final TextView subtitleView = getViewFinder().findView(R.id.subtitle);
  @NonNull
  private final TextView proInfoView = getViewFinder().findView(R.id.pro_info_label);
  @NonNull
  private final TextView helpInfoView = getViewFinder().findView(R.id.help_info_label);

  MapItemViewHolder(@LayoutRes int layout, @NonNull Context context, @NonNull GlideRequests glide,
      @NonNull ViewGroup parent, @NonNull BaseDialogFragment host, @NonNull BillingViewModel availability) {

    super(layout, context, glide, parent);
    this.dialogHost = host;
    this.availability = availability;
  }

  /**
   * A disabled item is never shown as checked, even when the caller passes it as selected.
   */
  @Override
  public void bindSelection(MapItem item, boolean isSelected) {
    selectionBox.setChecked(item.isEnabled() && isSelected);
  }

  /**
   * Example: an enabled pro item gives 1; a disabled pro item or an enabled non-pro item gives
   * 0.3.
   */
  protected float getItemAlpha(@NonNull MapItem mapItem) {
    return mapItem.isEnabled() && mapItem.isProFeature() ? 1f : 0.3f;
  }

  @Override
  public void bind(@NonNull MapItem item) {
    getViewFinder().getContainerView().setEnabled(item.isEnabled());

    // This alpha goes first to the box and every text view. The branches below then override the
    // title alpha, and the box alpha only when a subtitle is shown, using the pro flag alone. A
    // disabled pro item with a subtitle therefore keeps title and box at 1 while subtitle and
    // badge stay at 0.3.
    final float itemAlpha = getItemAlpha(item);

    selectionBox.setAlpha(itemAlpha);
    titleView.setAlpha(itemAlpha);
    subtitleView.setAlpha(itemAlpha);
    proInfoView.setAlpha(itemAlpha);

    // A label takes precedence over the header resource. With neither, the title is hidden.
    if (item.hasLabel()) {
      titleView.setVisibility(View.VISIBLE);
      titleView.setText(item.getLabel());
      titleView.setAlpha(item.isProFeature() ? 1f : 0.3f);
    } else if (item.hasHeaderResId()) {
      titleView.setVisibility(View.VISIBLE);
      titleView.setText(item.getHeaderResId());
      titleView.setAlpha(item.isProFeature() ? 1f : 0.3f);
    } else {
      titleView.setVisibility(View.GONE);
    }

    if (StringUtils.hasText(item.getSubtitle())) {
      subtitleView.setVisibility(View.VISIBLE);
      subtitleView.setText(item.getSubtitle());
      selectionBox.setAlpha(item.isProFeature() ? 1f : 0.3f);
    } else {
      subtitleView.setVisibility(View.GONE);
    }

    // Badge levels 0 to 2 each choose an icon with empty text, and levels 1 and 2 show the checked
    // icon for pro items. Other levels use the pay feature when there is one; otherwise the badge
    // is hidden.
    if (item.getBadgeLevel() == 0) {
      proInfoView.setVisibility(View.VISIBLE);
      proInfoView.setText("");
      proInfoView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_user_alt), null, null, null);
    } else if (item.getBadgeLevel() == 1) {
      proInfoView.setVisibility(View.VISIBLE);
      proInfoView.setText("");
      if (item.isProFeature()) {
        proInfoView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_pro_checked), null, null, null);
      } else {
        proInfoView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_pro), null, null, null);
      }
    } else if (item.getBadgeLevel() == 2) {
      proInfoView.setVisibility(View.VISIBLE);
      proInfoView.setText("");
      if (item.isProFeature()) {
        proInfoView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_pro_checked), null, null, null);
      } else {
        proInfoView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_proplus), null, null, null);
      }
    } else if (item.getPayFeature() != null) {
      // The badge stays hidden until showAvailability reveals it. If the pay feature's name maps
      // to no product identifier, it remains hidden.
      ProductIdentifier productIdentifier = ProductIdentifier.fromPriceInfoName(item.getPayFeature().getName());
      proInfoView.setVisibility(View.GONE);
      if (productIdentifier != null) {
        // Restyles the badge as a blue button with white, non-capitalised 14 sp text, ready for
        // the availability text.
        proInfoView.setAllCaps(false);
        proInfoView.setTextSize(14);
        proInfoView.setText("");
        proInfoView.setTextColor(ContextCompat.getColor(proInfoView.getContext(), R.color.oa_white));
        proInfoView.setBackgroundResource(R.drawable.blue_button);
        // Pro items skip the billing lookup, so their badge stays hidden in this branch.
        if (!item.isProFeature()) {
          LifecycleOwner lifecycle = dialogHost.getViewLifecycleOwner();
          Context context = dialogHost.getContext();
          // Without a context the SKU cannot be resolved, and the badge stays hidden.
          if (context != null) {
            String skuId = productIdentifier.skuId(context);
            IBillingViewModel.SkuType skuType = productIdentifier.skuType(context);
            // The observer is tied to the host's view lifecycle, so updates stop once that view is
            // destroyed.
            availability.skuData(skuId, skuType).observe(lifecycle, this::showAvailability);
          }
        }
      }
    } else {
      proInfoView.setVisibility(View.GONE);
    }

    // Help/Info Icon
    if (item.getHelpKey() != null) {
      helpInfoView.setVisibility(View.VISIBLE);
      helpInfoView.setOnClickListener(v -> openDetails(item, v));
      // Reads the title text set above, so this line must stay after the title branch.
      helpInfoView.setContentDescription(titleView.getText() + " " + getString(R.string.information));
    } else {
      // INVISIBLE rather than GONE, so the icon's space is kept in the layout.
      helpInfoView.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Reveals the badge only for a non-null status that has text and is in the AVAILABLE state. Any
   * other update leaves the badge as it is.
   */
  private void showAvailability(@Nullable BillingViewModel.SkuData availabilityStatus) {
    if (availabilityStatus != null && availabilityStatus.getText() != null && availabilityStatus.getState() == BillingViewModel.AvailabilityState.AVAILABLE) {
      proInfoView.setVisibility(View.VISIBLE);
      proInfoView.setText(availabilityStatus.getText());
    }
  }

  /**
   * Opens the knowledge page for the item's help key, with the dialog host as the navigation
   * origin.
   */
  private void openDetails(@NonNull MapItem item, View v) {
    KnowledgePageFragment.Config config = new KnowledgePageFragment.Config(item.getHelpKey());
    AppNavigationUtils.showKnowledgePage(dialogHost, config);
  }

}
