/*
 * Describes an API image, by id with an optional alpha flag and width, or by a full URL, and
 * registers Glide model loaders that turn OAImage and StaticMapImage models into their URLs. url()
 * builds the request from the configuration's server, project id and API key. register() picks one
 * configuration when Glide sets up its registry, OA.sharedConfiguration first and the manifest
 * second, and registers nothing when neither yields one. Glide then fetches each URL through its
 * own GlideUrl loader.
 */
package com.zendelix.sdk

import android.content.Context
import com.bumptech.glide.Registry
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader
import com.zendelix.sdk.api.staticmap.StaticMapImage
import java.io.InputStream

/**
 * An image of the API (`img/{id}`) or at a URL, as a Glide model: [OAGlide] loads it.
 */
class OAImage private constructor(val id: String, val alpha: Boolean, val width: Int?) {

    /**
     * An id containing a scheme separator is used as it stands; otherwise id 42 with alpha and
     * width 300 gives .../img/42?key=...&alpha=true&width=300, each optional parameter appended
     * only when set.
     */
    fun url(configuration: Configuration): String =
        if (id.contains("://")) id
        else "https://${configuration.apiServer.value}/api/v2/project/${configuration.projectId}/img/$id?key=${configuration.apiKey}" +
            (if (alpha) "&alpha=true" else "") + (width?.let { "&width=$it" } ?: "")

    /**
     * Equality covers all three fields, so two variants of one image are different models; hashing
     * only the id stays consistent with that.
     */
    override fun equals(other: Any?) = other is OAImage && other.id == id && other.alpha == alpha && other.width == width
    override fun hashCode() = id.hashCode()

    class Builder(private val id: String) {
        private var alpha = false
        private var width: Int? = null

        /** A PNG with transparency instead of a JPEG. */
        fun alpha(alpha: Boolean): Builder = apply { this.alpha = alpha }

        /** This many pixels wide, the height following the image's proportions. */
        fun maintainAspectWidth(width: Int): Builder = apply { this.width = width }
        fun build(): OAImage = OAImage(id, alpha, width)
    }

    companion object {
        @JvmStatic
        fun builder(id: String): Builder = Builder(id)
    }
}

/** Glide loads [OAImage]s and [StaticMapImage]s from the URL of the SDK's configuration. */
internal object OAGlideModels {

    @JvmStatic
    fun register(context: Context, registry: Registry) {
        // The configuration found at this moment is captured by both loaders below.
        val configuration = OA.sharedConfiguration ?: ManifestReader.getConfiguration(context) ?: return
        // prepend puts these loaders ahead of any already registered for the same model class.
        registry.prepend(OAImage::class.java, InputStream::class.java, factory { image: OAImage -> image.url(configuration) })
        registry.prepend(StaticMapImage::class.java, InputStream::class.java, factory { map: StaticMapImage -> map.url(configuration) })
    }

    private fun <M : Any> factory(url: (M) -> String) = object : ModelLoaderFactory<M, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<M, InputStream> =
            object : BaseGlideUrlLoader<M>(multiFactory.build(GlideUrl::class.java, InputStream::class.java)) {
                override fun getUrl(model: M, width: Int, height: Int, options: Options) = url(model)
                // Every model of the class is handled, and getUrl ignores the target width and
                // height, so the size comes only from the model.
                override fun handles(model: M) = true
            }

        override fun teardown() {}
    }
}
