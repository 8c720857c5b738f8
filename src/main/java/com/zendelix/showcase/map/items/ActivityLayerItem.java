/*
 * Map list row for an activity layer. The constructor fills the shared MapItem fields, including
 * an image URL and a badge level. The holder binds the common title, subtitle, badge and help
 * views through MapItemViewHolder, then adds a preview image.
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

class ActivityLayerItem extends MapItem {

  ActivityLayerItem(String name, String label, String subtitle, String helpKey, @NonNull String imageUrl, int badgeLevel) {
    super(name);
    setLabel(label);
    setSubtitle(subtitle);
    setHelpKey(helpKey);
    setImageUrl(imageUrl);
    setBadgeLevel(badgeLevel);
  }

  /**
   * Factory for the holder. The host fragment and billing model are passed on because the shared
   * binding uses them for badge availability and help navigation.
   */
  static ViewHolderBase<MapItem> createHolder(@NonNull Context context, @NonNull GlideRequests glide, @NonNull ViewGroup parent, @NonNull BaseDialogFragment hostFragment, BillingViewModel availability) {
    return new ActivityLayerHolder(context, glide, parent, hostFragment, availability);
  }

  @NonNull
  @Override
  public MapItemType getType() {
    return MapItemType.ACTIVITY_LAYER;
  }

  private static class ActivityLayerHolder extends MapItemViewHolder {

    @NonNull
    final ImageView previewView = getViewFinder().findView(R.id.preview);

    ActivityLayerHolder(@NonNull Context context, @NonNull GlideRequests glide, @NonNull ViewGroup parent, @NonNull BaseDialogFragment hostFragment, BillingViewModel availability) {
      // Inflates the map style row layout, which must contain the preview view looked up above.
      super(R.layout.list_item_map_style, context, glide, parent, hostFragment, availability);
    }

    @Override
    public void bind(@NonNull MapItem item) {
      super.bind(item);

      // Uses the same alpha rule as the other views: 1 only when the item is enabled and a pro
      // feature, otherwise 0.3.
      previewView.setAlpha(getItemAlpha(item));

      if (item.getImageUrl() != null) {
        previewView.setVisibility(View.VISIBLE);

        // The URL is wrapped in an OAImage before it goes to Glide, which loads it into the
        // preview.
        OAImage img = OAImage.builder(item.getImageUrl()).build();
        getGlide().load(img).into(previewView);
      } else {
        // Hiding the preview when there is no URL keeps a reused holder from showing the image
        // bound for an earlier item.
        previewView.setVisibility(View.GONE);
      }
    }
  }

}
