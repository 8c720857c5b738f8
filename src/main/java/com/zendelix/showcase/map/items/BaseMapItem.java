/*
 * Map list row for a base map, built from a BaseMap's name, title, subtitle, help key and pro
 * flag. The pay feature is stored as UserMaps resolves it rather than read directly. The holder
 * adds nothing to MapItemViewHolder except its layout.
 */
package com.zendelix.showcase.map.items;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.zendelix.mountnpass.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.showcase.BillingViewModel;
import com.zendelix.showcase.framework.adapter.ViewHolderBase;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.map.style.UserMaps;

class BaseMapItem extends MapItem {

  /**
   * No badge level is set, so it stays 0. MapItemViewHolder therefore shows the user icon on every
   * base map row, and the pay feature branch is never reached.
   */
  BaseMapItem(UserMaps userMaps, BaseMap baseMap) {
    super(baseMap.getName());
    setLabel(baseMap.getTitle());
    setSubtitle(baseMap.getSubtitle());
    setHelpKey(baseMap.getHelpKey());
    setProFeature(baseMap.getProFeature());
    setPayFeature(userMaps.resolvePayFeature(baseMap.getPayFeature()));
  }

  @NonNull
  @Override
  public MapItemType getType() {
    return MapItemType.BASE_MAP;
  }

  static ViewHolderBase<MapItem> createHolder(@NonNull Context context, @NonNull GlideRequests glide, @NonNull ViewGroup parent, @NonNull BaseDialogFragment hostFragment, BillingViewModel availability) {
    return new BaseMapHolder(context, glide, parent, hostFragment, availability);
  }

  /**
   * No extra views are bound. Title, subtitle, selection, badge and help all come from
   * MapItemViewHolder.
   */
  private static class BaseMapHolder extends MapItemViewHolder {

    BaseMapHolder(@NonNull Context context, @NonNull GlideRequests glide, @NonNull ViewGroup parent, @NonNull BaseDialogFragment hostFragment, BillingViewModel availability) {
      super(R.layout.list_item_base_map, context, glide, parent, hostFragment, availability);
    }

  }

}
