package com.zendelix.showcase.content.verbose

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet

/**
 * Once the image view is laid out, makes it half as high as it is wide and loads the image.
 */
class ImageSizeLayoutListener(
    private val imageView: ImageView,
    private val fragment: Fragment,
    private val knowledgePage: KnowledgePageSnippet,
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        imageView.removeOnLayoutChangeListener(this)
        imageView.layoutParams = imageView.layoutParams.apply { height = imageView.width / 2 }
        imageView.post(ImageSizeRunnable(imageView, imageView, fragment, knowledgePage))
    }
}
