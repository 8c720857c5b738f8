/*
 * Describes a saved offline map: an id, a title, the map configuration, the covered areas as
 * bounding boxes, a list of device strings and an optional object id. The constructor turns absent
 * box and device lists into empty lists, so readers can iterate without null checks. Lists that
 * are present go through CollectionUtils.safeCopy. Jackson reads the map through Builder.
 */
package com.zendelix.sdk.objects.offlinemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.utils.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

@JsonDeserialize(builder = OfflineMap.Builder.class)
public class OfflineMap {

    private final String mId;
    private final String mTitle;
    private final OfflineMapConfig mMapConfig;
    private final List<BoundingBox> mBoundingBoxes;
    private final List<String> mDevices;
    private final String mOoiId;

    public String getId() { return mId; }
    public String getTitle() { return mTitle; }
    public OfflineMapConfig getMapConfig() { return mMapConfig; }
    public List<BoundingBox> getBoundingBoxes() { return mBoundingBoxes; }
    public List<String> getDevices() { return mDevices; }
    /** The object this map was saved for, or null for a map area. */
    public String getOoiId() { return mOoiId; }

    private OfflineMap(Builder builder) {
        mId = builder.mId;
        mTitle = builder.mTitle;
        mMapConfig = builder.mMapConfig;
        // For example, JSON without a boundingBoxes key leaves the builder's list null, and the
        // getter then returns an empty list; devices behaves the same way.
        mBoundingBoxes = builder.mBoundingBoxes != null ? CollectionUtils.safeCopy(builder.mBoundingBoxes) : new ArrayList<>();
        mDevices = builder.mDevices != null ? CollectionUtils.safeCopy(builder.mDevices) : new ArrayList<>();
        mOoiId = builder.mOoiId;
    }

    public static Builder builder() { return new Builder(); }

    public Builder newBuilder() { return new Builder(this); }

    public static final class Builder {

        private String mId;
        private String mTitle;
        private OfflineMapConfig mMapConfig;
        private List<BoundingBox> mBoundingBoxes;
        private List<String> mDevices;
        private String mOoiId;

        public Builder() {}

        public Builder(OfflineMap original) {
            mId = original.mId;
            mTitle = original.mTitle;
            mMapConfig = original.mMapConfig;
            // The copy constructor also passes the lists through CollectionUtils.safeCopy. The
            // setters below store whatever list they get, null included, and build applies the
            // null-to-empty rule.
            mBoundingBoxes = CollectionUtils.safeCopy(original.mBoundingBoxes);
            mDevices = CollectionUtils.safeCopy(original.mDevices);
            mOoiId = original.mOoiId;
        }

        @JsonProperty("id") public Builder id(String id) { mId = id; return this; }
        @JsonProperty("title") public Builder title(String title) { mTitle = title; return this; }
        @JsonProperty("mapConfig") public Builder mapConfig(OfflineMapConfig mapConfig) { mMapConfig = mapConfig; return this; }
        @JsonProperty("boundingBoxes") public Builder boundingBoxes(List<BoundingBox> boundingBoxes) { mBoundingBoxes = boundingBoxes; return this; }
        @JsonProperty("devices") public Builder devices(List<String> devices) { mDevices = devices; return this; }

        @JsonProperty("ooiId") public Builder ooiId(String ooiId) { mOoiId = ooiId; return this; }

        public OfflineMap build() { return new OfflineMap(this); }
    }
}
