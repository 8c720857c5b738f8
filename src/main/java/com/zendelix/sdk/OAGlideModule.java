package com.zendelix.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module: Glide's annotation processor generates {@code OAGlide} and
 * {@code GlideRequests} from it; it teaches Glide the SDK's image models.
 */
@GlideModule(glideName = "OAGlide")
public final class OAGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        OAGlideModels.register(context, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
