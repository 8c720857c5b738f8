/*
 * Names a static map image by object id and builds its PNG address from the configuration's API
 * server, project id and API key. Equality and hash code use the id alone, so two instances for
 * one id compare equal.
 */
package com.zendelix.sdk.api.staticmap

import com.zendelix.sdk.Configuration

/** A map picture of an object, loaded through Glide (`staticmap/{id}.png`). */
class StaticMapImage private constructor(val id: String) {

    fun url(configuration: Configuration): String =
        "https://${configuration.apiServer.value}/api/v2/project/${configuration.projectId}/staticmap/$id.png?key=${configuration.apiKey}"

    override fun equals(other: Any?) = other is StaticMapImage && other.id == id
    override fun hashCode() = id.hashCode()

    class Builder(private val id: String) {
        fun build(): StaticMapImage = StaticMapImage(id)
    }

    companion object {
        @JvmStatic
        fun builder(id: String): Builder = Builder(id)
    }
}
