/*
 * Map list row for an additional layer. It has the same fields and preview binding as the activity
 * layer row, but uses the layer group layout and reports ADDITIONAL_LAYER as its type.
 * MapItemViewHolder binds the shared title, subtitle, badge and help views before the preview is
 * set.
 */
package com.zendelix.showcase.map.items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.zendelix.mountnpass.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.showcase.BillingViewModel;
import com.zendelix.showcase.framework.adapter.ViewHolderBase;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;

class AdditionalLayerItem extends MapItem {

  AdditionalLayerItem(String name, String label, String subTitle, String helpKey, @NonNull String imageUrl, int badgeLevel) {
    super(name);
    setLabel(label);
    setSubtitle(subTitle);
    setHelpKey(helpKey);
    setImageUrl(imageUrl);
    setBadgeLevel(badgeLevel);
  }

  @NonNull
  @Override
  public MapItemType getType() {
    return MapItemType.ADDITIONAL_LAYER;
  }

  /**
   * Factory for the holder. The host fragment and billing model feed the shared badge and help
   * binding.
   */
  static ViewHolderBase<MapItem> createHolder(@NonNull Context context, @NonNull GlideRequests glide, @NonNull ViewGroup parent, @NonNull BaseDialogFragment hostFragment, BillingViewModel availability) {
    return new AdditionalLayerHolder(context, glide, parent, hostFragment, availability);
  }

  private static class AdditionalLayerHolder extends MapItemViewHolder {

    @NonNull
    final ImageView previewView = getViewFinder().findView(R.id.preview);

    AdditionalLayerHolder(@NonNull Context context, @NonNull GlideRequests glide, @NonNull ViewGroup parent, @NonNull BaseDialogFragment hostFragment, BillingViewModel availability) {
      // Inflates the layer group row layout, which must contain the preview view looked up above.
      super(R.layout.list_item_layer_group, context, glide, parent, hostFragment, availability);
    }

    @Override
    public void bind(@NonNull MapItem item) {
      super.bind(item);

      // The preview follows the shared alpha rule: 1 only for an enabled pro item, otherwise 0.3.
      previewView.setAlpha(getItemAlpha(item));

      if (item.getImageUrl() != null) {
        previewView.setVisibility(View.VISIBLE);

        // The URL goes through an OAImage before Glide loads it into the preview.
        OAImage img = OAImage.builder(item.getImageUrl()).build();
        getGlide().load(img).into(previewView);
      } else {
        // Hiding the preview when there is no URL keeps a reused holder from showing an earlier
        // item's image.
        previewView.setVisibility(View.GONE);
      }
    }

  }

}
