package com.zendelix.showcase.community.image

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Camera and gallery intents for images; new image files live in the app's picture directory and
 * are shared through the app's FileProvider.
 */
object ImageIntent {

    private const val AUTHORITY = "com.zendelix.mountnpass.files"

    /**
     * The app's picture directory (external files, else internal files), created when [create] is
     * true; null when it does not exist or cannot be made.
     */
    @JvmStatic
    fun getStorageDirectory(context: Context?, create: Boolean): File? {
        context ?: return null
        val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File(context.filesDir, "pictures"), "images")
        if (create && !dir.exists()) dir.mkdirs()
        return dir.takeIf { it.isDirectory }
    }

    /** A file Uri for a new image file named [fileName] (else a time-stamped name): the gallery's copy is written to its path. */
    @JvmStatic
    @JvmOverloads
    fun createImageUri(context: Context?, fileName: String? = null): Uri? {
        val dir = getStorageDirectory(context, true) ?: return null
        val name = fileName?.takeIf { it.isNotBlank() }
            ?: "IMG_${SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ENGLISH).format(Date())}.jpg"
        return Uri.fromFile(File(dir, name))
    }

    @JvmStatic
    fun openCamera(fragment: Fragment, uri: Uri?, requestCode: Int) {
        // the camera app writes the file through the app's FileProvider
        val shared = uri?.path?.let { FileProvider.getUriForFile(fragment.requireContext(), AUTHORITY, File(it)) }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, shared)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        fragment.startActivityForResult(intent, requestCode)
    }

    @JvmStatic
    fun openGallery(fragment: Fragment, requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        fragment.startActivityForResult(Intent.createChooser(intent, null), requestCode)
    }
}
