/*
 * Shows a full-screen transparent dialog in which a present image slides in from the left, wiggles
 * in the middle, slides off to the right and then dismisses the dialog. Tapping the image cancels
 * that sequence, dismisses the dialog and opens a web page whose path is built from the configured
 * locale. A private shared-preferences counter goes up by one each time the dialog is freshly
 * created, and a tap overwrites it with 10. shouldShowChristmasPresentFragment returns false
 * without reading that counter.
 */
package com.zendelix.showcase.modules

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.zendelix.framework.utils.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.BaseApi
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.framework.dialog.BaseDialogFragment

class ChristmasPresentDialogFragment : BaseDialogFragment() {

    companion object {

        private const val CHRISTMAS_SHARED_PREFERENCES = "christmas_preferences"
        /**
         * Read with a default of 0, so a missing entry counts as never shown.
         */
        private const val KEY_PRESENT_SHOWN_COUNTER = "present_shown_counter"

        @JvmStatic
        fun newInstance(): ChristmasPresentDialogFragment {
            return ChristmasPresentDialogFragment()
        }

        /**
         * Returns false for every context.
         */
        @JvmStatic
        fun shouldShowChristmasPresentFragment(context: Context): Boolean {
            // The Christmas present is currently switched off
            return false
        }

        private fun christmasPresentFragmentCounter(context: Context): Int {
            return context
                .getSharedPreferences(CHRISTMAS_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .getInt(KEY_PRESENT_SHOWN_COUNTER, 0)
        }

        /**
         * Increments by reading the current value and writing value + 1 through apply(), so a
         * stored 2 becomes 3.
         */
        private fun christmasPresentFragmentShown(context: Context) {
            val sharedPreferences = context.getSharedPreferences(CHRISTMAS_SHARED_PREFERENCES, Context.MODE_PRIVATE)
            val counter = christmasPresentFragmentCounter(context)
            sharedPreferences.edit().putInt(KEY_PRESENT_SHOWN_COUNTER, counter + 1).apply()
        }

        /**
         * Overwrites rather than adds, so any earlier count becomes 10.
         */
        private fun presentWasClicked(context: Context) {
            // Raise the counter so the present is not offered again
            context.getSharedPreferences(CHRISTMAS_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putInt(KEY_PRESENT_SHOWN_COUNTER, 10).apply()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The full-screen transparent style lets the image travel across the whole screen width.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)

        // A recreated fragment receives a non-null bundle, so only the first creation is counted
        // and a rotation does not count it again.
        if (savedInstanceState == null) {
            christmasPresentFragmentShown(requireContext())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_christmas_present_dialog, inflater, container)

        // If the layout has no such image, no animation or tap handler is set up and the
        // end-of-animation dismiss never happens.
        layout.findView<ImageView>(R.id.image_christmas_present)?.let {
            initPresent(it)
        }

        return layout.containerView
    }

    private fun initPresent(image: ImageView) {
        val displayWidth = resources.displayMetrics.widthPixels

        val sets = AnimatorSet()

        image.setOnClickListener {
            presentWasClicked(requireContext())
            sets.cancel()
            dismiss()

            // The page is opened only when IntentFactory returns a non-null intent.
            IntentFactory.createUrlIntent(activity, christmasPresentUrl())?.let {
                startActivity(it)
            }

        }
        image.visibility = View.VISIBLE

        // The 64 dp image size is converted to pixels and used as the image width when placing the
        // start, centre and end points.
        val imageSize = DisplayUtils.dpToPx(requireContext(), 64f)

        val startX = -imageSize
        // For example, a 1080 px wide screen with a 168 px image gives startX -168, centerX 540 -
        // 84 = 456 and endX 1248, so the image starts and ends fully off screen.
        val centerX = ((displayWidth / 2) - (imageSize / 2))
        val endX = displayWidth + imageSize

        // 1. Move from left to center
        val moveFromLeft = ObjectAnimator.ofFloat(image, "translationX", startX.toFloat(), centerX.toFloat())
        moveFromLeft.duration = 800

        // 2. Start shaking
        val wiggleStart = ObjectAnimator.ofFloat(image, "rotation", 0f, -30f)
        wiggleStart.duration = 150

        // 3. Continue shaking
        val wiggleRepeat = ObjectAnimator.ofFloat(image, "rotation", -30f, 30f)
        wiggleRepeat.duration = 200
        // Eight repeats give nine 200 ms passes. Because REVERSE alternates direction, the odd
        // count ends at 30f, which is where wiggleEnd starts, so the rotation does not jump.
        wiggleRepeat.repeatCount = 8
        wiggleRepeat.repeatMode = ObjectAnimator.REVERSE

        // 4. Stop shaking, restore normal angle
        val wiggleEnd = ObjectAnimator.ofFloat(image, "rotation", 30f, 0f)
        wiggleEnd.duration = 150

        // 5. Move from center to right
        val moveToRight = ObjectAnimator.ofFloat(image, "translationX", centerX.toFloat(), endX.toFloat())
        moveToRight.duration = 800

        // Combine animations
        sets.playSequentially(moveFromLeft, wiggleStart, wiggleRepeat, wiggleEnd, moveToRight)
        sets.start()
        sets.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // dismiss() commits a fragment transaction, which is not allowed after state is
                // saved, so this check skips the dismiss in that case.
                if (!isStateSaved && !isDetached) {
                    dismiss()
                }
            }
        })
    }

    /**
     * The path is the language derived from the configured locale followed by the page name.
     */
    private fun christmasPresentUrl(): String {
        val oax = OAX(requireContext())
        val uriBuilder = UriBuilder()
            .scheme("https")
            .authority("www.trailportal.example")
            .appendPath(BaseApi.getLanguageFromLocale(oax.configuration.locale))
            .appendPath("christmas.html")

        return uriBuilder.build().toString()
    }
}
