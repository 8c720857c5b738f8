/*
 * Shows one knowledge page as a card: it loads the page named in its arguments, fills in image,
 * title and teaser, and picks which action buttons to show. newInstance packs a Parcelable Config
 * and a next-button visibility into the arguments, and onCreate requires the config and rejects a
 * blank name. onCreateView looks up and keeps the views, and onActivityCreated observes the view
 * model and calls showData once a page arrives. Every user choice (dismiss, read more, next page,
 * login or a custom action) goes out through Listener. Pro upsell buttons open the pro landing
 * screen and record analytics through notifyAnalytics.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import com.zendelix.showcase.framework.extensions.isProPlusUser
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import androidx.lifecycle.ViewModelProvider
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AppAnalytics
import com.zendelix.showcase.viewmodel.KnowledgePageViewModel
import com.zendelix.showcase.billing.PurchaseSettings
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ScreenUtils
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton

class KnowledgePageFragment : BaseFragment() {
    /**
     * Actions a caller can attach to the page through Config; the fragment only passes them back
     * through Listener.onKnowledgePageAction and never runs them itself.
     */
    enum class Action {
        OPEN_TOUR_PLANNER,
        LOGIN_WITH_REDIRECT,
        OPEN_PLANS,
        LOGIN,
        OPEN_HUAWEI_SETTINGS,
        BECOME_PRO,
        OPEN_FEATURE,
        OPEN_LINK,
        OPEN_OOI;

        /**
         * Default button text for an action, used only when Config.actionLabel is null; the when
         * covers every constant, so adding a constant means adding a branch here.
         */
        @get:StringRes
        val actionStringResId: Int
            get() = when (this) {
                OPEN_PLANS, OPEN_TOUR_PLANNER ->
                    R.string.trynow
                OPEN_LINK, OPEN_OOI ->
                    R.string.open
                LOGIN_WITH_REDIRECT, LOGIN ->
                    R.string.login
                OPEN_HUAWEI_SETTINGS ->
                    R.string.open_settings
                BECOME_PRO ->
                    R.string.purchase_proMember_none
                OPEN_FEATURE ->
                    R.string.start
            }
    }

    /**
     * Callbacks from the fragment to its host; every call passes the fragment so one host can tell
     * several instances apart.
     */
    interface Listener {
        fun onDismissRequested(fragment: KnowledgePageFragment)
        fun onKnowledgePageAction(fragment: KnowledgePageFragment, action: Action)
        fun onReadMoreRequested(fragment: KnowledgePageFragment, ooiId: String)
        fun onNextPageRequested(fragment: KnowledgePageFragment)
    }

    /**
     * Arguments for the fragment: the page name to load plus an optional action, label and extras;
     * it travels inside the arguments Bundle as a Parcelable.
     */
    class Config : Parcelable {
        val name: String
        val action: Action?
        val actionLabel: String?
        val actionExtras: Bundle?

        @JvmOverloads
        constructor(
            name: String,
            action: Action? = null,
            actionLabel: String? = null,
            actionExtras: Bundle? = null
        ) {
            this.name = name
            this.action = action
            this.actionLabel = actionLabel
            this.actionExtras = actionExtras
        }

        /**
         * Same as the String constructor but takes the page name from KnowledgePageName.value, so
         * both routes give the same plain String name.
         */
        @JvmOverloads
        constructor(
            name: AppNavigationUtils.KnowledgePageName,
            action: Action? = null,
            actionLabel: String? = null,
            actionExtras: Bundle? = null
        ) {
            this.name = name.value
            this.action = action
            this.actionLabel = actionLabel
            this.actionExtras = actionExtras
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one without the
         * other breaks restoring the fragment. A null name becomes "" and is then rejected by the
         * blank check in onCreate.
         */
        constructor(parcel: Parcel) {
            name = parcel.readString().orEmpty()
            // The action is written as a Serializable enum, so a null action reads back as null
            // and the safe cast keeps it null.
            action = parcel.readSerializable() as? Action
            actionLabel = parcel.readString()
            actionExtras = parcel.readBundle(Bundle::class.java.classLoader)
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(name)
            parcel.writeSerializable(action)
            parcel.writeString(actionLabel)
            parcel.writeBundle(actionExtras)
        }

        companion object CREATOR : Parcelable.Creator<Config> {
            override fun createFromParcel(parcel: Parcel): Config {
                return Config(parcel)
            }

            override fun newArray(size: Int): Array<Config?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Nullable, so every call to it is made with ?. and does nothing when no listener is set.
     */
    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    /**
     * View references are nullable and set in onCreateView, so all later access goes through ?.
     * and is skipped when a lookup finds nothing.
     */
    private var rootView: View? = null
    private var loadingState: LoadingStateView? = null
    private var dialogContainer: CardView? = null
    private var imageView: ImageView? = null
    private var titleText: TextView? = null
    private var teaserText: TextView? = null

    private var proActionButton: StandardButton? = null
    private var nextButton: StandardButton? = null
    private var customActionButton: StandardButton? = null
    private var buttonSpacer: View? = null
    private var loginBlock: View? = null

    /**
     * Public and set in onCreate; reading it before onCreate throws because it is lateinit.
     */
    lateinit var config: Config

    private lateinit var knowledgePageViewModel: KnowledgePageViewModel

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        knowledgePageViewModel = ViewModelProvider(this).get(KnowledgePageViewModel::class.java)

        // Fails fast when the fragment is created without newInstance or without a "config" entry,
        // as nothing can be loaded without a page name.
        config = arguments?.getParcelable<Config>("config")
            ?: throw IllegalArgumentException("Must not be started without config argument")

        require(config.name.isNotBlank()) { "Must not be started with empty KnowledgePageName" }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater
            .inflate(R.layout.fragment_knowledge_page, container, false)
            .also {
                // A tap on the root view that no child takes asks the host to dismiss.
                it.setOnClickListener { listener?.onDismissRequested(this@KnowledgePageFragment) }
            }

        // On a landscape phone the top padding is dropped to save height; tablets and portrait
        // keep the layout padding.
        if (ScreenUtils.isLandscape(requireContext())) {
            if (!ScreenUtils.isTablet(requireActivity())) {
                rootView?.run {
                    setPadding(paddingLeft, 0, paddingRight, paddingBottom)
                }
            }
        }

        loadingState = rootView?.findViewById(R.id.loading_state)
        // Starts BUSY until the first result; the reload button puts the view back into BUSY
        // before asking the view model to reload.
        loadingState?.run {
            state = LoadingStateView.LoadingState.BUSY
            setOnReloadClickListener {
                loadingState?.state = LoadingStateView.LoadingState.BUSY
                knowledgePageViewModel.tryReload()
            }
        }

        dialogContainer = rootView?.findViewById(R.id.knowledge_page_dialog_container)
        // The card stays hidden until a page has loaded, so only the loading state shows at first.
        dialogContainer?.visibility = View.GONE

        rootView?.findViewById<View>(R.id.knowledge_page_close)?.setOnClickListener {
            listener?.onDismissRequested(this@KnowledgePageFragment)
        }

        imageView = rootView?.findViewById(R.id.knowledge_page_image)

        titleText = rootView?.findViewById(R.id.knowledge_page_title_text)
        teaserText = rootView?.findViewById(R.id.knowledge_page_teaser_text)

        proActionButton = rootView?.findViewById(R.id.knowledge_page_pro_action_button)
        nextButton = rootView?.findViewById(R.id.knowledge_page_next_button)
        customActionButton = rootView?.findViewById(R.id.knowledge_page_custom_action_button)
        buttonSpacer = rootView?.findViewById(R.id.knowledge_page_button_spacer)
        loginBlock = rootView?.findViewById(R.id.knowledge_page_login_block)
        // This login button always reports LOGIN, whatever action the config holds.
        rootView?.findViewById<View>(R.id.knowledge_page_login_button)?.setOnClickListener {
            listener?.onKnowledgePageAction(this@KnowledgePageFragment, Action.LOGIN)
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The observed value is a pair of page and user; a null pair or a null page shows the
        // error state, otherwise the card is shown and filled.
        knowledgePageViewModel.loadKnowledgePage(config.name).observe(viewLifecycleOwner) { pair ->
            val knowledgePage = pair?.first
            if (knowledgePage != null) {
                loadingState?.state = LoadingStateView.LoadingState.IDLE
                dialogContainer?.visibility = View.VISIBLE
                showData(knowledgePage, pair?.second)
            } else {
                loadingState?.state = LoadingStateView.LoadingState.ERRONEOUS
            }
        }
    }

    // endregion

    private fun showData(knowledgePage: KnowledgePageSnippet, user: User?) {
        // The image is hidden on landscape phones; otherwise its height is set to half its width,
        // which needs a measured width, so a view not yet laid out gets a layout change listener
        // instead.
        imageView?.run {
            if (ScreenUtils.isLandscape(requireContext()) && !ScreenUtils.isTablet(requireActivity())) {
                visibility = View.GONE
            } else if (!ViewCompat.isLaidOut(this) || isLayoutRequested) {
                addOnLayoutChangeListener(ImageSizeLayoutListener(this, this@KnowledgePageFragment, knowledgePage))
            } else {
                // Image height is half of its width
                layoutParams = layoutParams.apply {
                    // Example: a laid-out width of 600 px gives a height of 300 px.
                    height = width / 2
                }
                OneShotPreDrawListener.add(this, ImageSizeRunnable(this, this, this@KnowledgePageFragment, knowledgePage))
            }
        }

        titleText?.text = knowledgePage.teaserTitle
        TextViewUtils.setText(teaserText, knowledgePage.teaserText)

        // The read-on button shows only when the page provides a link, and reports the page id to
        // the host.
        if (knowledgePage.providesPageLink()) {
            rootView?.findViewById<TextView>(R.id.knowledge_page_read_on_button)?.run {
                visibility = View.VISIBLE
                setOnClickListener { listener?.onReadMoreRequested(this@KnowledgePageFragment, knowledgePage.id) }
            }
        }

        val action = config.action
        // An explicit label wins; otherwise the action's default string is used, and with no
        // action the label stays null.
        val actionLabel = config.actionLabel ?: action?.actionStringResId?.let(::getString)

        // The value is a View visibility constant as passed to newInstance; the button is marked
        // activated only when it is VISIBLE.
        val nextButtonVisibility = arguments?.getInt("next_button_visibility") ?: View.GONE
        nextButton?.run {
            visibility = nextButtonVisibility
            isActivated = (nextButtonVisibility == View.VISIBLE)
            setOnClickListener {
                listener?.onNextPageRequested(this@KnowledgePageFragment)
            }
        }

        // A custom action is shown only when both label and action are set and the action is not
        // BECOME_PRO. Example: Config(name, Action.OPEN_LINK) gets the label from R.string.open
        // and this branch; Config(name, Action.BECOME_PRO) falls to the pro upsell branch below.
        if (actionLabel != null && action != null && action != Action.BECOME_PRO) {
            proActionButton?.visibility = View.GONE

            customActionButton?.run {
                visibility = View.VISIBLE
                isActivated = true
            }

            // Passing 0 as the drawable clears every compound icon on the custom button.
            updateButton(customActionButton, enabled = true, actionLabel, 0) {
                listener?.onKnowledgePageAction(this@KnowledgePageFragment, action)
            }

            loginBlock?.visibility = View.GONE
        } else {
            // When pro upgrades are not offered, the pro button and login block are hidden and the
            // spacer shows.
            if (!PurchaseSettings.proAccountUpgradesAvailable(requireContext())) {
                showButton(proActionButton, show = false)
                loginBlock?.visibility = View.GONE
            } else {
                // Only a starting value; the assignment at the end of this branch decides the
                // final login block visibility.
                loginBlock?.visibility = View.VISIBLE
                proActionButton?.isActivated = true

                // PRO or BECOME_PRO is checked first, so a page labelled both PRO and PRO_PLUS
                // gets the PRO button.
                when {
                    knowledgePage.hasLabel(Label.PRO) ||
                            action == Action.BECOME_PRO -> {
                        // A pro user sees a disabled "purchased" button with no callback; everyone
                        // else, including a signed-out user, gets the purchase button.
                        if (user?.membership?.isProUser() == true) {
                            updateButton(proActionButton, enabled = false, getString(R.string.pro_purchased), R.drawable.ic_pro_checked_white_24dp, null)
                        } else {
                            updateButton(proActionButton, enabled = true, getString(R.string.purchase_proMember_none), R.drawable.ic_pro_white_24dp) {
                                AppNavigationUtils.showProLandingScreen(this@KnowledgePageFragment, false)
                                notifyAnalytics()
                            }
                        }
                    }

                    knowledgePage.hasLabel(Label.PRO_PLUS) -> {
                        // Pro Plus users are checked before pro users, so a member who is both
                        // sees "purchased" rather than an upgrade offer.
                        when {
                            user?.membership?.isProPlusUser() == true ->
                                updateButton(proActionButton, enabled = false, getString(R.string.pro_purchased), R.drawable.ic_pro_checked_white_24dp, null)

                            user?.membership?.isProUser() == true ->
                                updateButton(proActionButton, enabled = true, getString(R.string.payments_upgradeProPlus), R.drawable.ic_pro_plus_white_24dp) {
                                    AppNavigationUtils.showProLandingScreen(this@KnowledgePageFragment, true)
                                    notifyAnalytics()
                                }

                            else ->
                                updateButton(proActionButton, enabled = true, getString(R.string.purchase_proMemberPlus_none), R.drawable.ic_pro_plus_white_24dp) {
                                    AppNavigationUtils.showProLandingScreen(this@KnowledgePageFragment, true)
                                    notifyAnalytics()
                                }
                        }
                    }

                    else ->
                        showButton(proActionButton, show = false)
                }

                // The login block shows only for a signed-out user on a pro page or with
                // BECOME_PRO; a signed-in user or a page with neither label hides it.
                loginBlock?.visibility = if (user == null &&
                    (knowledgePage.hasLabel(Label.PRO) || knowledgePage.hasLabel(Label.PRO_PLUS) || action == Action.BECOME_PRO)
                ) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Shows the button, hides the spacer, then sets state, text, icon and click handler. A null
     * callback sets no listener, so any earlier click listener on the button stays in place.
     */
    private fun updateButton(button: StandardButton?, enabled: Boolean, text: String?, @DrawableRes drawableResId: Int, callback: (() -> Unit)?) {
        showButton(button, show = true)

        button?.isEnabled = enabled
        button?.text = text

        // A non-zero drawable goes on the start side with a blank spacer on the end side; 0
        // removes all compound drawables.
        if (drawableResId != 0) {
            button?.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, R.drawable.ic_blank_spacer_75, 0)
        } else {
            button?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        if (callback != null) {
            button?.setOnClickListener {
                callback()
            }
        }
    }


    /**
     * Sends a pro banner impression and a click together, so it is called from the upsell click
     * handlers. Example: the SAVE_OFFLINE page reports OFFLINE_DOWNLOAD; EXPLORERS_CHOICE, both
     * navigation tutorial pages and VERIFIED_PARTNER report nothing; any other name reports
     * MAP_LAYER_PRO_FEATURE.
     */
    private fun notifyAnalytics() {
        val name = config.name
        if (name == AppNavigationUtils.KnowledgePageName.SAVE_OFFLINE.value) {
            AppAnalytics.proBannerImpression(AppAnalytics.ProImpression.OFFLINE_DOWNLOAD)
            AppAnalytics.proBannerClick(AppAnalytics.ProImpression.OFFLINE_DOWNLOAD)
        } else if (name == AppNavigationUtils.KnowledgePageName.MY_MAP.value) {
            AppAnalytics.proBannerImpression(AppAnalytics.ProImpression.MY_MAP)
            AppAnalytics.proBannerClick(AppAnalytics.ProImpression.MY_MAP)
        } else if (name == AppNavigationUtils.KnowledgePageName.CREATE_LIST.value) {
            AppAnalytics.proBannerImpression(AppAnalytics.ProImpression.CREATE_LIST)
            AppAnalytics.proBannerClick(AppAnalytics.ProImpression.CREATE_LIST)
        } else if (name != AppNavigationUtils.KnowledgePageName.EXPLORERS_CHOICE.value &&
            name != AppNavigationUtils.KnowledgePageName.NAVIGATION_TUTORIAL_PAGE_1.value &&
            name != AppNavigationUtils.KnowledgePageName.NAVIGATION_TUTORIAL_PAGE_2.value &&
            name != AppNavigationUtils.KnowledgePageName.VERIFIED_PARTNER.value) {
            AppAnalytics.proBannerImpression(AppAnalytics.ProImpression.MAP_LAYER_PRO_FEATURE)
            AppAnalytics.proBannerClick(AppAnalytics.ProImpression.MAP_LAYER_PRO_FEATURE)
        }
    }


    /**
     * The spacer always takes the opposite visibility of the given button.
     */
    private fun showButton(button: StandardButton?, show: Boolean) = when {
        show -> {
            button?.visibility = View.VISIBLE
            buttonSpacer?.visibility = View.GONE
        }

        else -> {
            button?.visibility = View.GONE
            buttonSpacer?.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * The keys here must match those read in onCreate and showData.
         */
        fun newInstance(config: Config, nextButtonVisibility: Int): KnowledgePageFragment {
            return KnowledgePageFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("config", config)
                    putInt("next_button_visibility", nextButtonVisibility)
                }
            }
        }
    }
}
