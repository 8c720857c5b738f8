/*
 * Lets generic code fill any detailed object's builder without knowing its class. T is the
 * builder's own type, so each setter returns it for chaining, and V is what build() yields.
 */
package com.zendelix.sdk.objects.ooi.verbose;

import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.ooi.CoordinatesItem;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Texts;

import java.util.List;
import java.util.Set;

/**
 * What the builder of every detailed class offers; the snippet builders they extend implement the
 * shared setters.
 */
public interface OoiDetailedBuilder<T extends OoiDetailedBuilder<T, V>, V extends OoiDetailed> {

    /**
     * These setters come from the snippet-level builders that the concrete builders extend. The
     * ones from images onward are declared in the detailed builders themselves.
     */
    T id(String id);
    T set(String key, Object value);
    T title(String title);
    T category(Category category);
    T point(ApiLocation point);
    T primaryImage(IdObject primaryImage);
    T meta(Meta meta);
    T labels(Set<Label> labels);

    T images(List<Image> images);
    T texts(Texts texts);
    T coordinates(List<CoordinatesItem> coordinates);
    T isWinter(boolean winter);
    T addImage(Image image);
    T addImage(Image image, boolean first);
    T removeImage(Image image);

    /**
     * Returns a new object each time it is called.
     */
    V build();
}
