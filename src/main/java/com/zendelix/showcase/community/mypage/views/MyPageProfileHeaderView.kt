/*
 * Shows the signed-in user's title on My Page and turns a tap into a request to open the profile;
 * of the values apply receives, only the user is read.
 */
package com.zendelix.showcase.community.mypage.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.zendelix.formatter.Formatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.community.mypage.MyPageAction
import com.zendelix.showcase.community.mypage.MyPageActionListener
import com.zendelix.showcase.community.mypage.MyPageView

/** The header of My Page: the user's name; a tap opens the profile. */
class MyPageProfileHeaderView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs), MyPageView {

    override fun apply(oa: OAX, glideRequests: GlideRequests, formatter: Formatter, user: User?, syncStatus: SyncStatus) {
        // A null user clears the text, because the safe call then yields null.
        text = user?.title
    }

    override fun provideListener(listener: MyPageActionListener?) {
        // The listener is read through a safe call at click time, so with a null listener the view
        // still takes taps but nothing happens.
        setOnClickListener { listener?.onMyPageAction(MyPageAction.OPEN_PROFILE) }
    }
}
