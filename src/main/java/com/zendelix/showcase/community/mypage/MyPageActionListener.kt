/*
 * Callback through which the my-page view reports a chosen MyPageAction.
 */
package com.zendelix.showcase.community.mypage

interface MyPageActionListener {
    fun onMyPageAction(action: MyPageAction)
}
