/*
 * Maps each My Page action to navigation, or to scrolling on the hosting MyPageModuleFragment.
 * handle needs the user only for the profile and list actions; a null user makes those do nothing
 * or fall back.
 */
package com.zendelix.showcase.community.mypage

import android.view.View
import androidx.core.util.Pair
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.content.snippet.SnippetGalleryFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.framework.navigation.AppNavigationUtils.KnowledgePageName
import com.zendelix.showcase.modules.EditBasketModuleFragment
import com.zendelix.showcase.modules.EditProfileFragment
import com.zendelix.showcase.modules.MyPageModuleFragment

/** What a My Page view asks its host to do. */
enum class MyPageAction {
    OPEN_LOGIN,
    OPEN_REGISTER,
    OPEN_PROFILE,
    OPEN_IMAGES,
    OPEN_PRO_LANDING,
    CREATE_BASKET,
    SCROLL_TO_BASKETS,
    SCROLL_TO_CONTRIBUTIONS,
    SCROLL_TO_MEDIA,
    SHOW_NAVIGATION_KNOWLEDGE_PAGES;

    fun handle(fragment: MyPageModuleFragment, user: User?, sharedElements: List<Pair<View, String>>?) {
        when (this) {
            OPEN_LOGIN -> {
                AppNavigationUtils.showLogin(fragment)
            }
            OPEN_REGISTER -> {
                fragment.openWebView(fragment.oa.communityX().getRegistrationUrl(false, false, null))
            }
            OPEN_PROFILE -> {
                // Ignored when no one is logged in.
                if (user != null) fragment.fragmentNavigator.navigateTo(EditProfileFragment.newInstance(), sharedElements)
            }
            OPEN_IMAGES -> {
                (fragment.childFragmentManager.findFragmentById(R.id.my_page_media_gallery_teaser) as? SnippetGalleryFragment)
                    ?.let { AppNavigationUtils.handleSeeAllClick(fragment, it) }
            }
            OPEN_PRO_LANDING -> {
                AppNavigationUtils.showProLandingScreen(fragment)
            }
            CREATE_BASKET -> {
                // lists of one's own come with Pro, as in the list create menu
                if (user?.membership?.isProUser == true) fragment.fragmentNavigator.navigateTo(EditBasketModuleFragment.newInstance(), null)
                else AppNavigationUtils.showKnowledgePage(fragment, KnowledgePageFragment.Config(KnowledgePageName.CREATE_LIST))
            }
            SCROLL_TO_BASKETS, SCROLL_TO_CONTRIBUTIONS, SCROLL_TO_MEDIA -> {
                // The fragment scrolls to the section that matches the constant.
                fragment.scrollToMyPageAction(this)
            }
            SHOW_NAVIGATION_KNOWLEDGE_PAGES -> {
                // The three navigation tutorial pages are shown in this order.
                AppNavigationUtils.showKnowledgePages(fragment, listOf(
                    KnowledgePageName.NAVIGATION_TUTORIAL_PAGE_1, KnowledgePageName.NAVIGATION_TUTORIAL_PAGE_2, KnowledgePageName.NAVIGATION_TUTORIAL_PAGE_3
                ).map { KnowledgePageFragment.Config(it) })
            }
        }
    }
}
