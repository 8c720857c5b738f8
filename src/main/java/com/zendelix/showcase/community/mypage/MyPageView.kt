/*
 * Contract for the my-page view: apply fills it from a nullable user and a sync status, using the
 * SDK, image requests and formatter. provideListener takes a nullable action listener.
 */
package com.zendelix.showcase.community.mypage

import com.zendelix.formatter.Formatter
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.verbose.User

interface MyPageView {
    fun apply(
        oa: OAX,
        glideRequests: GlideRequests,
        formatter: Formatter,
        user: User?,
        syncStatus: SyncStatus
    )

    fun provideListener(listener: MyPageActionListener?)
}
