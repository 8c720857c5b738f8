/*
 * A dismissible teaser card that starts hidden and is shown by apply only when navigation is
 * enabled and the "navigation_my_page_teaser_view" dialog setting still allows it. Tapping the
 * card forwards SHOW_NAVIGATION_KNOWLEDGE_PAGES to the listener from provideListener. Tapping the
 * close view hides the card and suppresses that key, so later apply calls keep it hidden.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageView
import com.zendelix.showcase.navigation.NavigationHelper
import com.zendelix.showcase.settings.DialogSettings

/**
 * Displays a teaser view for the navigation.
 */
class MyPageNavigationTeaserView : ConstraintLayout, MyPageView {

    /**
     * Stays null until provideListener is called, and a card tap before then does nothing.
     */
    private var listener: MyPageActionListener? = null

    /**
     * Set in init, which the constructor runs, so it is ready before apply is called.
     */
    private lateinit var dialogSettings: DialogSettings

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        init(context)
    }

    private fun init(context: Context) {
        dialogSettings = DialogSettings(context)

        inflate(context, R.layout.view_my_page_navigation_teaser, this)

        setOnClickListener {
            listener?.onMyPageAction(MyPageAction.SHOW_NAVIGATION_KNOWLEDGE_PAGES)
        }

        // Found with a safe call, so if the layout has no such view, the card simply has no close
        // action.
        findViewById<View>(R.id.navigation_teaser_close_view)?.setOnClickListener {
            hideAndMemorize()
        }

        // Stays hidden until apply decides, so nothing shows before the data is bound.
        isVisible = false
    }

    override fun apply(oa: OAX, glideRequests: GlideRequests, formatter: Formatter, user: User?, syncStatus: SyncStatus) {
        // Both checks must pass. Once hideAndMemorize has suppressed the key, this stays false
        // even with navigation enabled.
        isVisible = NavigationHelper.isNavigationEnabled(context) &&
                dialogSettings.shouldShowDialog("navigation_my_page_teaser_view")
    }

    private fun hideAndMemorize() {
        isVisible = false

        // Must use the same key string as apply, or a dismissed card would come back on the next
        // apply.
        dialogSettings.suppressDialog("navigation_my_page_teaser_view")
    }

    override fun provideListener(listener: MyPageActionListener?) {
        this.listener = listener
    }

}
