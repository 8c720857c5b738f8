package com.zendelix.framework

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.fragment.app.Fragment

/**
 * The device's last known location and the runtime permissions around it. The has... checks ask
 * for a missing permission; the answer comes to the fragment's onRequestPermissionsResult.
 */
object LastKnownLocations {
    private const val REQUEST_LOCATION = 7001
    private const val REQUEST_CAMERA = 7002
    private const val REQUEST_STORAGE = 7003
    private val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Location updates can be had: a location permission is granted. */
    @JvmStatic
    fun isAvailable(context: Context): Boolean = LOCATION.any { isGranted(context, it) }

    @JvmStatic
    fun isLocationEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return LocationManagerCompat.isLocationEnabled(manager)
    }

    /** The newest last known fix of all providers, or null without permission or fix. */
    @JvmStatic
    fun getLastKnownLocation(context: Context?): Location? {
        if (context == null || !isAvailable(context)) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return null
        return try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }

    @JvmStatic
    fun hasLocationPermission(fragment: Fragment): Boolean = check(fragment, LOCATION, REQUEST_LOCATION, any = true)

    @JvmStatic
    fun hasCameraPermission(fragment: Fragment): Boolean =
        check(fragment, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA, any = false)

    /** Storage permission for writing files; not needed from Android 10 on. */
    @JvmStatic
    fun isPermissionGranted(fragment: Fragment): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            check(fragment, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE, any = false)

    /**
     * True when some permission of the request was granted; otherwise shows the message, if given.
     */
    @JvmStatic
    @JvmOverloads
    fun handlePermissionResult(
        context: Context,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
        deniedMessageResId: Int = 0
    ): Boolean {
        val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
        if (!granted && deniedMessageResId != 0) {
            Toast.makeText(context, deniedMessageResId, Toast.LENGTH_LONG).show()
        }
        return granted
    }

    private fun isGranted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    @Suppress("DEPRECATION")
    private fun check(fragment: Fragment, permissions: Array<String>, requestCode: Int, any: Boolean): Boolean {
        val context = fragment.context ?: return false
        val granted = if (any) permissions.any { isGranted(context, it) } else permissions.all { isGranted(context, it) }
        if (!granted) fragment.requestPermissions(permissions, requestCode)
        return granted
    }
}
