/*
 * Shows knowledge pages in a pager, one page per config stored in the fragment arguments, and
 * turns each page's request into a single listener callback followed by dismissal. Pages report
 * back through KnowledgePageFragment.Listener, and navigation to other screens goes through
 * fragmentNavigator or AppNavigationUtils. Login is the only request that does not close the
 * dialog at once. The request is recorded in the view model, and the dialog closes when the
 * observed user becomes available.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.zendelix.mountnpass.R
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.modules.DetailPageFragment
import com.zendelix.showcase.modules.TourPlannerModuleFragment
import com.zendelix.showcase.viewmodel.KnowledgePageSliderDialogViewModel
import com.zendelix.showcase.viewmodel.KnowledgePageSliderDialogViewModel.LoginRequestState

/**
 * Knowledge (help / upsell) pages one after another. The host learns whether the user saw them
 * (positive: closed, last page done, an action taken or logged in) or opened the feature they
 * present (negative: OPEN_FEATURE).
 */
class VerboseDialogFragment : BaseDialogFragment(), KnowledgePageFragment.Listener {

    interface Listener {
        fun onDialogPositive(verboseDialogFragment: VerboseDialogFragment)
        fun onDialogNegative(verboseDialogFragment: VerboseDialogFragment)
    }

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    private lateinit var viewModel: KnowledgePageSliderDialogViewModel
    private var viewPager: ViewPager? = null

    /**
     * Read from the arguments on each access rather than cached; a missing list reads as empty,
     * which gives a pager with no pages.
     */
    private val configs: List<KnowledgePageFragment.Config>
        get() = requireArguments().getParcelableArrayList<KnowledgePageFragment.Config>(ARG_CONFIGS).orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog_FullscreenTransparent)
        viewModel = ViewModelProvider(this).get(KnowledgePageSliderDialogViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_knowledge_page_slider, container, false)
        viewPager = view.findViewById<ViewPager>(R.id.knowledge_page_slider_pager).apply {
            // Only the current page is resumed. Every page but the last shows its next control, so
            // with three configs pages 0 and 1 get VISIBLE and page 2 gets GONE.
            adapter = object : FragmentStatePagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
                override fun getCount() = configs.size
                override fun getItem(position: Int): Fragment = KnowledgePageFragment.newInstance(
                    configs[position], if (position < configs.size - 1) View.VISIBLE else View.GONE,
                )
            }
        }
        viewModel.getUser().observe(viewLifecycleOwner) { user ->
            // A login asked for on a page finishes the pages once the user is known.
            if (user != null && viewModel.loginRequestState != LoginRequestState.NONE) {
                // The request is cleared before finishing, so a later emission of the same user
                // does not finish the dialog a second time.
                viewModel.loginRequestState = LoginRequestState.NONE
                finish(true)
            }
        }
        return view
    }

    /**
     * The listener is called before dismissal, and dismissAllowingStateLoss lets this run even
     * after the state has been saved.
     */
    private fun finish(positive: Boolean) {
        if (positive) listener?.onDialogPositive(this) else listener?.onDialogNegative(this)
        dismissAllowingStateLoss()
    }

    override fun onDismissRequested(fragment: KnowledgePageFragment) = finish(true)

    override fun onNextPageRequested(fragment: KnowledgePageFragment) {
        val pager = viewPager ?: return
        // Advances one page, and on the last page closes positively instead; if the pager has not
        // been created yet, nothing happens.
        if (pager.currentItem < configs.size - 1) pager.currentItem = pager.currentItem + 1 else finish(true)
    }

    override fun onReadMoreRequested(fragment: KnowledgePageFragment, ooiId: String) {
        fragmentNavigator.navigateTo(DetailPageFragment.newInstance(ooiId, null), null)
        finish(true)
    }

    override fun onKnowledgePageAction(fragment: KnowledgePageFragment, action: KnowledgePageFragment.Action) {
        when (action) {
            KnowledgePageFragment.Action.LOGIN, KnowledgePageFragment.Action.LOGIN_WITH_REDIRECT -> {
                // The view model keeps which kind of login was asked for across recreation of the
                // dialog. The dialog stays open until the user observer above sees a user.
                viewModel.loginRequestState =
                    if (action == KnowledgePageFragment.Action.LOGIN) LoginRequestState.REQUESTED else LoginRequestState.REQUESTED_WITH_REDIRECT
                AppNavigationUtils.showLogin(this)
            }
            KnowledgePageFragment.Action.BECOME_PRO -> {
                AppNavigationUtils.showProLandingScreen(this)
                finish(true)
            }
            KnowledgePageFragment.Action.OPEN_TOUR_PLANNER -> {
                fragmentNavigator.navigateTo(TourPlannerModuleFragment.newInstance(), null)
                finish(true)
            }
            KnowledgePageFragment.Action.OPEN_OOI -> {
                // Without an ooi_id extra no page is opened, but the dialog still closes
                // positively.
                fragment.config.actionExtras?.getString("ooi_id")?.let {
                    fragmentNavigator.navigateTo(DetailPageFragment.newInstance(it, null), null)
                }
                finish(true)
            }
            // This is the only negative outcome; every other action except login closes positively
            // here, including ones not listed.
            KnowledgePageFragment.Action.OPEN_FEATURE -> finish(false)
            else -> finish(true)
        }
    }

    companion object {
        private const val ARG_CONFIGS = "knowledge_page_configs"

        @JvmStatic
        fun newInstance(configs: List<KnowledgePageFragment.Config>) = VerboseDialogFragment().apply {
            arguments = Bundle().apply { putParcelableArrayList(ARG_CONFIGS, ArrayList(configs)) }
        }
    }
}
