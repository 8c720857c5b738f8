/*
 * Drives one page of the Pro offer. The page argument picks the product. Three observers (store
 * SKU data, billing progress and the signed-in user) each store the latest value and redraw the
 * page through bind. That means bind runs with whatever has arrived so far, and a missing value
 * counts as unavailable or logged out. A purchase click goes to the log-in, an upgrade from Pro to
 * Pro+, or a plain purchase, all through the BillingViewModel shared by the activity.
 */
package com.zendelix.showcase.community

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.mountnpass.R
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.BillingViewModel
import com.zendelix.showcase.billing.IBillingViewModel.AvailabilityState
import com.zendelix.showcase.billing.IBillingViewModel.ProgressState
import com.zendelix.showcase.billing.IBillingViewModel.SkuData
import com.zendelix.showcase.billing.IBillingViewModel.SkuType
import com.zendelix.showcase.billing.ProductIdentifier
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.extensions.isProPlusUser
import com.zendelix.showcase.framework.navigation.AppNavigationUtils
import com.zendelix.showcase.viewmodel.SharedUserViewModel

/**
 * One page of the Pro landing slider: page 0 offers Pro, page 1 Pro+ (an upgrade for Pro users).
 * A logged-out user gets the log-in; otherwise the purchase button follows the store's state of
 * the subscription.
 */
class ProLandingFragment : BaseFragment() {

    /**
     * Lets the host close the slider when the close button is tapped.
     */
    interface Listener {
        fun onDismissRequested()
    }

    @BaseFragment.FragmentBinding
    private var listener: Listener? = null

    /**
     * Latest values from the observers; they stay null or IDLE until the first emission.
     */
    private var user: User? = null
    private var skuData: SkuData? = null
    private var progress = ProgressState.IDLE

    /**
     * A missing page argument, or any page other than 1, means Pro.
     */
    private val product: ProductIdentifier
        get() = if (arguments?.getInt(ARG_PAGE) == 1) ProductIdentifier.SUBSCRIPTION_PRO_PLUS else ProductIdentifier.SUBSCRIPTION_PRO

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_pro_landing, inflater, container)
        val proPlus = product == ProductIdentifier.SUBSCRIPTION_PRO_PLUS
        layout.findView<TextView>(R.id.pro_landing_title)?.setText(if (proPlus) R.string.pro_landing_title_pro_plus else R.string.pro_landing_title_pro)
        layout.findView<TextView>(R.id.pro_landing_advantages)?.setText(if (proPlus) R.string.pro_plus_advantage_message else R.string.teaser_pro_title)
        layout.findView<Button>(R.id.pro_landing_button_close)?.setOnClickListener { listener?.onDismissRequested() }
        layout.findView<Button>(R.id.pro_landing_button_purchase)?.setOnClickListener { onPurchaseClicked() }

        val billing = billingViewModel()
        val owner = safeViewLifecycleOwner
        // The SKU id is built from the context, and each observer redraws the whole page through
        // bind.
        billing.skuData(product.skuId(requireContext()), SkuType.SUBSCRIPTION).observe(owner, Observer { skuData = it; bind(layout) })
        billing.progressLiveData.observe(owner, Observer { progress = it; bind(layout) })
        SharedUserViewModel.user(this).observe(owner, Observer { user = it; bind(layout) })
        return layout.containerView
    }

    /**
     * Scoped to the activity, so every page and the purchase flow share one billing model.
     */
    private fun billingViewModel() = ViewModelProvider(requireActivity()).get(BillingViewModel::class.java)

    private fun bind(layout: LayoutHolder) {
        // No SKU data yet is treated the same as "currently not available".
        val state = skuData?.state ?: AvailabilityState.CURRENTLY_NOT_AVAILABLE
        val membership = user?.membership
        // Any Pro member owns the Pro page, but the Pro+ page counts as owned only for Pro+
        // members. Example: a Pro member who is not Pro+ sees page 1 as not owned and can upgrade.
        val owned = membership?.isProUser == true && (product == ProductIdentifier.SUBSCRIPTION_PRO || membership.isProPlusUser())
        // The checks are applied in order, so ownership hides any store-state message.
        layout.findView<TextView>(R.id.pro_landing_state)?.text = when {
            owned -> getString(R.string.pro_landing_owned)
            state == AvailabilityState.NOT_SUPPORTED -> getString(R.string.pro_landing_not_supported)
            state == AvailabilityState.CURRENTLY_NOT_AVAILABLE -> getString(R.string.pro_landing_not_available)
            else -> null
        }
        // Logged out when there is no user or when the store reports no log-in.
        val loggedOut = user == null || state == AvailabilityState.USER_NOT_LOGGED_IN
        layout.findView<Button>(R.id.pro_landing_button_purchase)?.apply {
            text = when {
                loggedOut -> getString(R.string.login)
                skuData?.text != null -> getString(R.string.pro_landing_buy, skuData?.text)
                else -> getString(if (product == ProductIdentifier.SUBSCRIPTION_PRO_PLUS) R.string.purchase_proMemberPlus_none else R.string.purchase_proMember_none)
            }
            // Logged out: always enabled, because the tap leads to the log-in. Otherwise the
            // button needs the product not owned, billing idle and the SKU available. Example:
            // while a purchase is running, progress is not IDLE, so the button is disabled.
            isEnabled = loggedOut || (!owned && progress == ProgressState.IDLE && state == AvailabilityState.AVAILABLE)
        }
    }

    private fun onPurchaseClicked() {
        // Same logged-out test as in bind, so the button text and the tap action agree.
        if (user == null || skuData?.state == AvailabilityState.USER_NOT_LOGGED_IN) {
            AppNavigationUtils.showLogin(this)
            return
        }
        val context = requireContext()
        val skuId = product.skuId(context)
        // Nothing happens when the product has no subscription id.
        val id = product.subscriptionId()?.skuId ?: return
        // A Pro member buying Pro+ gets an upgrade that names the current Pro SKU to be replaced.
        if (product == ProductIdentifier.SUBSCRIPTION_PRO_PLUS && user?.membership?.isProUser == true) {
            billingViewModel().upgrade(requireActivity(), skuId, ProductIdentifier.SUBSCRIPTION_PRO.skuId(context), SkuType.SUBSCRIPTION, id)
        } else {
            billingViewModel().purchase(requireActivity(), skuId, SkuType.SUBSCRIPTION, id)
        }
    }

    companion object {
        private const val ARG_PAGE = "pro_landing_page"

        @JvmStatic
        fun newInstance(arguments: Bundle) = ProLandingFragment().apply { this.arguments = arguments }
    }
}
