/*
 * Section header row in the map list. The item carries only a string resource id, and its holder
 * sets that text on a caption view.
 */
package com.zendelix.showcase.map.items;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.zendelix.mountnpass.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.showcase.framework.adapter.ViewHolderBase;

class HeaderItem extends MapItem {

  HeaderItem(@StringRes int header) {
    // The name is left empty. Binding reads only the header resource id.
    super("");
    setHeaderResId(header);
  }

  static ViewHolderBase<MapItem> createHolder(@NonNull Context context, @NonNull GlideRequests glide, @NonNull ViewGroup parent) {
    return new HeaderHolder(context, glide, parent);
  }

  @NonNull
  @Override
  public MapItemType getType() {
    return MapItemType.HEADER;
  }

  /**
   * Extends ViewHolderBase directly rather than MapItemViewHolder. It therefore needs no host
   * fragment or billing model and ignores selection.
   */
  private static class HeaderHolder extends ViewHolderBase<MapItem> {

    @NonNull
    final TextView captionView = getViewFinder().findView(R.id.header_caption);

    HeaderHolder(@NonNull Context context, @NonNull GlideRequests glide, @NonNull ViewGroup parent) {
      super(R.layout.view_header, context, glide, parent);
    }

    @Override
    public void bindSelection(MapItem item, boolean selected) {
      // Nothing
    }

    @Override
    public void bind(@NonNull MapItem item) {
      // Passes the int as a string resource id, so a header built with 0 would not resolve to
      // text.
      captionView.setText(item.getHeaderResId());
    }
  }
}
