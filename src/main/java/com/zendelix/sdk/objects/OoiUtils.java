package com.zendelix.sdk.objects;

import com.zendelix.sdk.objects.ooi.verbose.Image;

import java.util.Iterator;
import java.util.List;

/**
 * Image list edits shared by the detailed builders.
 */
public class OoiUtils {

    /**
     * Puts the image first or last; an image with the same id is replaced, not doubled.
     */
    public static void addImage(List<Image> images, Image image, boolean first) {
        if (images == null || image == null) {
            return;
        }
        removeImage(images, image);
        if (first) {
            images.add(0, image);
        }
        else {
            images.add(image);
        }
    }

    /**
     * Removes the image itself and any image with the same non-null id.
     */
    public static void removeImage(List<Image> images, Image image) {
        if (images == null || image == null) {
            return;
        }
        for (Iterator<Image> it = images.iterator(); it.hasNext(); ) {
            Image each = it.next();
            if (each == image || (image.getId() != null && image.getId().equals(each.getId()))) {
                it.remove();
            }
        }
    }
}
