/*
 * Looks up resources in the app's own package by name and type, and builds or recognizes
 * android.resource URIs. exists and tryToFetchStringWithId both go through id, where 0 means no
 * resource matched.
 */
package com.zendelix.showcase.framework

import android.content.Context
import android.net.Uri
import com.zendelix.sdk.ResultListener

object ResourceUtils {

    private const val ANDROID_RESOURCE = "android.resource://"
    private const val FORWARD_SLASH = "/"

    @JvmStatic
    fun exists(context: Context, resourceName: String?, resourceType: String?): Boolean {
        return id(context, resourceName, resourceType) != 0
    }

    @JvmStatic
    fun id(context: Context, resourceName: String?, resourceType: String?): Int {
        return context.resources.getIdentifier(
            resourceName,
            resourceType,
            context.packageName
        )
    }

    @JvmStatic
    fun drawableIdToUri(context: Context, resourceId: Int): String {
        return Uri.parse(ANDROID_RESOURCE + context.packageName + FORWARD_SLASH + resourceId).toString()
    }

    @JvmStatic
    fun isResourceUri(uri: String?): Boolean {
        // Only the scheme prefix is checked; a null uri gives false.
        return uri?.startsWith(ANDROID_RESOURCE) ?: false
    }

    @JvmStatic
    fun tryToFetchStringWithId(context: Context, resourceName: String?, callback: ResultListener<String?>): Boolean {
        val resourceId = id(context, resourceName, "string")
        // The callback runs synchronously, and only when the string exists. The return value tells
        // whether it was called.
        return if (resourceId != 0) {
            callback.onResult(context.resources.getString(resourceId))
            true
        } else {
            false
        }
    }
}
