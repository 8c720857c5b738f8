/*
 * Base model for rows in the map list. Subclasses set display fields through the protected setters
 * in their constructors, and holders read them through the public getters. getType tells which
 * kind of row an item is, and MapItemType pairs each kind with a fixed integer id.
 */
package com.zendelix.showcase.map.items;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.project.map.PayFeature;

public abstract class MapItem {

  private int headerResId;
  @NonNull
  private String name;
  /**
   * Items start enabled. Holders draw a disabled item at 0.3 alpha and never show its selection
   * box as checked.
   */
  private boolean enabled = true;
  private boolean proFeature;
  private String label;
  private String subtitle;
  private String imageUrl;
  private String helpKey;
  private PayFeature payFeature;

  /**
   * Read by MapItemViewHolder. Values 0, 1 and 2 each pick a badge icon; any other value falls
   * back to the pay feature.
   */
  private int badgeLevel;

  protected MapItem(@NonNull String name) {
    this.name = name;
  }

  @NonNull
  public String getName() {
    return name;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public boolean isProFeature() {
    return proFeature;
  }

  public String getLabel() {
    return label;
  }

  public boolean hasLabel() {
    return label != null;
  }

  public int getHeaderResId() {
    return headerResId;
  }

  public boolean hasHeaderResId() {
    // 0 counts as no header, matching Android's rule that 0 is never a valid resource id.
    return headerResId != 0;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public String getHelpKey() {
    return helpKey;
  }

  @Nullable
  public String getImageUrl() {
    return imageUrl;
  }

  public int getBadgeLevel() {
    return badgeLevel;
  }

  public PayFeature getPayFeature() {
    return payFeature;
  }

  protected void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  protected void setProFeature(boolean proFeature) {
    this.proFeature = proFeature;
  }

  protected void setLabel(String label) {
    this.label = label;
  }

  protected void setHeaderResId(int headerResId) {
    this.headerResId = headerResId;
  }

  protected void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  protected void setHelpKey(String helpKey) {
    this.helpKey = helpKey;
  }

  protected void setImageUrl(@Nullable String imageUrl) {
    this.imageUrl = imageUrl;
  }

  protected void setBadgeLevel(int badgeLevel) {
    this.badgeLevel = badgeLevel;
  }

  protected void setPayFeature(@Nullable PayFeature payFeature) {
    this.payFeature = payFeature;
  }

  @NonNull
  public abstract MapItemType getType();

  enum MapItemType {

    HEADER(0),

    BASE_MAP(1),

    STYLE(2),

    ACTIVITY_LAYER(3),

    ADDITIONAL_LAYER(4);

    private int id;

    MapItemType(int id) {
      this.id = id;
    }

    /**
     * Unknown ids fall back to HEADER instead of failing. For example, fromId(7) returns HEADER,
     * while fromId(4) returns ADDITIONAL_LAYER.
     */
    @NonNull
    public static MapItemType fromId(int id) {
      for (MapItemType type : values()) {
        if (type.getId() == id) {
          return type;
        }
      }
      return HEADER;
    }

    public int getId() {
      return id;
    }

    boolean isAdditionalLayer() {
      return this == ADDITIONAL_LAYER;
    }

    boolean isNotHeader() {
      return this != HEADER;
    }

  }

}
