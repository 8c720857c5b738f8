/*
 * Connects the billing client, locally stored purchase state and backend purchase validation to
 * LiveData for the UI. skuData merges CMS state, SKU details, purchases and the logged-in user
 * into one SkuData stream per SKU, rebuilt each time by createInAppSkuDataValue or
 * createSubscriptionSkuDataValue. A purchase starts in initiatePurchaseFlow, which refreshes user
 * or purchase data, checks availability again, stores the purchaseId and then launches the billing
 * flow. Purchases reported to onPurchasesUpdated go through a validation step, and consumables are
 * consumed once the backend answers. tokensToBeValidated holds the validations still in flight and
 * is the only input that moves progressLiveData between IDLE and FINISHING_PURCHASE.
 */
package com.zendelix.showcase

import android.app.Activity
import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.objects.community.CommunityResult
import com.zendelix.showcase.api.livedata.OALiveData
import com.zendelix.showcase.livedata.ReceiverMediatorLiveData
import com.zendelix.showcase.livedata.SingleLiveEvent
import com.zendelix.showcase.livedata.UserRepositoryLiveData
import com.zendelix.showcase.billing.BillingManager
import com.zendelix.showcase.billing.IBillingViewModel
import com.zendelix.showcase.billing.IBillingViewModel.AvailabilityState
import com.zendelix.showcase.billing.IBillingViewModel.ProgressState
import com.zendelix.showcase.billing.IBillingViewModel.SkuData
import com.zendelix.showcase.billing.IBillingViewModel.SkuType
import com.zendelix.showcase.billing.ProductIdentifier
import com.zendelix.showcase.billing.PurchaseSettings
import com.zendelix.showcase.billing.SubscriptionId
import com.zendelix.showcase.framework.Logger
import com.zendelix.showcase.framework.extensions.isProPlusUser

/**
 * ViewModel implementation of the [com.zendelix.showcase.billing.IBillingViewModel]
 * interface.
 */
class BillingViewModel(application: Application) :
    AndroidViewModel(application),
    IBillingViewModel,
    BillingManager.BillingUpdatesListener {

    /**
     * OAX SDK
     */
    private val oa: OAX = OAX(application)

    /**
     * Market / Google Play
     */
    private val billingManager: BillingManager = BillingManager(application, this)

    /**
     * Local storage of purchase state
     */
    private val purchaseSettings: PurchaseSettings = PurchaseSettings(application)

    /**
     * Holds the in-app SKU details from the last OK query in loadSkuDetails. It stays null until
     * the first such response, and createInAppSkuDataValue reports null as
     * CURRENTLY_NOT_AVAILABLE.
     */
    private val inAppSkus = MutableLiveData<List<SkuDetails>>()
    /**
     * Holds the subscription SKU details from the last OK query in loadSkuDetails.
     * createSubscriptionSkuDataValue and the subscription purchase path both read it.
     */
    private val subscriptionSkus = MutableLiveData<List<SkuDetails>>()
    /**
     * Replaced as a whole on every onPurchasesUpdated with the purchases whose first SKU maps to a
     * subscription product.
     */
    private var subscriptions = MutableLiveData<List<Purchase>>()
    /**
     * Holds the non-subscription purchases from the last update. onConsumeFinished removes
     * consumed entries, so a consumed item's SKU falls back to AVAILABLE in
     * createInAppSkuDataValue.
     */
    private var inAppPurchases = MutableLiveData<List<Purchase>>()
    /**
     * Purchase tokens whose backend validation is in flight. A token is added just before
     * validatePurchase, and every result path of its callback removes it again; a successful
     * validation removes it only after the follow-up sync. Both validate methods check this set so
     * the same token never starts a second request while one is running.
     */
    private var tokensToBeValidated: MutableSet<String> = mutableSetOf()
    /**
     * Starts as IDLE so observers get a defined state before any purchase. initiatePurchaseFlow
     * sets PREPARING_PURCHASE, and updateProgressLiveData later replaces it with IDLE or
     * FINISHING_PURCHASE.
     */
    private val _progressLiveData = MutableLiveData<ProgressState>().apply { value = ProgressState.IDLE }
    /**
     * Set only in validateSubscription, after the backend accepted a subscription and the forced
     * user-profile sync finished without error.
     */
    private val _subscriptionEvent = SingleLiveEvent<SubscriptionId>()
    /**
     * Shared user instance. A null value is read as "no user logged in" by both availability
     * checks, and its updates trigger a recompute in every skuData stream.
     */
    private val user = UserRepositoryLiveData.getInstance(application)

    override val progressLiveData: LiveData<ProgressState>
        get() = _progressLiveData

    override val subscriptionEvent: LiveData<SubscriptionId>
        get() = _subscriptionEvent

    /**
     * Builds a new mediator on every call, so each caller gets its own combined stream for one
     * SKU. Every source callback ignores the emitted item and recomputes the whole SkuData from
     * the current values of all fields. The order in which sources fire therefore never changes
     * the result, only when a new value is emitted.
     */
    override fun skuData(
        skuId: String,
        skuType: SkuType
    ): LiveData<SkuData> {
        // CMS state source; the other sources only update once it has a value
        val cmsStateLiveData = object : OALiveData<Boolean>(getApplication()) {
            // The CMS state from purchaseSettings is delivered through a callback and written
            // straight into value, which then fires the mediator's CMS source.
            override fun forceRefresh() {
                purchaseSettings.updateCmsState { value = it }
            }
        }

        // The two branches differ in which SKU details they watch and in whether purchases are a
        // source. Subscription ownership is judged from the user's membership instead.
        return when (skuType) {
            SkuType.IN_APP  -> {
                // Combined state for in-app purchases (no-subscription, one-time-purchases)
                ReceiverMediatorLiveData<SkuData>(getApplication()).apply {
                    // This source is not gated. Its first emission is what lets the other sources
                    // through, so the first SkuData of a stream always comes from here.
                    addSource(cmsStateLiveData) {
                        value = createInAppSkuDataValue(skuId)
                    }

                    // SKU details data-source
                    addSource(inAppSkus) {
                        // If SKU details arrive before the CMS state, nothing is emitted. The CMS
                        // emission that follows picks up the details anyway, because it recomputes
                        // from current values.
                        if (cmsStateLiveData.value != null) {
                            value = createInAppSkuDataValue(skuId)
                        }
                    }

                    // In-app purchase data-source
                    addSource(inAppPurchases) {
                        // Purchase updates matter because a pending purchase with a stored
                        // purchaseId makes the SKU CURRENTLY_NOT_AVAILABLE.
                        if (cmsStateLiveData.value != null) {
                            value = createInAppSkuDataValue(skuId)
                        }
                    }

                    // Needed for the login check. Logging in or out flips the state between
                    // USER_NOT_LOGGED_IN and the other results.
                    addSource(user) {
                        if (cmsStateLiveData.value != null)
                            value = createInAppSkuDataValue(skuId)
                    }
                    start()
                }

            }

            // There is no purchase source here. An owned subscription turns
            // CURRENTLY_NOT_AVAILABLE only through the membership flags on user, so user updates
            // carry that change.
            SkuType.SUBSCRIPTION -> {
                // Combined state for auto-renewing subscriptions
                ReceiverMediatorLiveData<SkuData>(getApplication()).apply {
                    addSource(cmsStateLiveData) {
                        value = createSubscriptionSkuDataValue(skuId)
                    }

                    // SKU details data-source
                    addSource(subscriptionSkus) {
                        if (cmsStateLiveData.value != null) {
                            value = createSubscriptionSkuDataValue(skuId)
                        }
                    }

                    addSource(user) {
                        if (cmsStateLiveData.value != null)
                            value = createSubscriptionSkuDataValue(skuId)
                    }
                    start()
                }
            }
        }
    }

    /**
     * Checks run in a fixed order and the first one that fails decides the state. Example: details
     * with a price, a loaded purchase list, purchases enabled and a logged-in user. Then a
     * purchase containing this SKU plus a stored purchaseId gives CURRENTLY_NOT_AVAILABLE, while
     * the same purchase with no stored purchaseId gives AVAILABLE.
     */
    private fun createInAppSkuDataValue(skuId: String): SkuData {
        // No skuDetails -> mark as currently not available
        val skuDetails = inAppSkus.value?.find { it.sku == skuId }

        // The price string is the only SKU info passed on. A detail without a price is treated as
        // if the details were missing, so the result then carries no price either.
        val skuInfo = skuDetails?.price
        if (skuDetails == null || skuInfo == null) {
            return SkuData(null, AvailabilityState.CURRENTLY_NOT_AVAILABLE)
        }
        // A null list means no purchase update has arrived yet and keeps the SKU unavailable. An
        // empty list passes this check.
        val purchases = inAppPurchases.value
            ?: return SkuData(skuInfo, AvailabilityState.CURRENTLY_NOT_AVAILABLE)

        // Purchases currently not available
        if (!purchaseSettings.purchasesAvailable()) {
            return SkuData(
                skuInfo, AvailabilityState.CURRENTLY_NOT_AVAILABLE
            )
        }

        // No user logged in
        if (user.value == null) {
            return SkuData(
                skuInfo, AvailabilityState.USER_NOT_LOGGED_IN
            )
        }

        // Check for recent purchases
        val recentPurchase = purchases.find { skuId in it.skus }
        // Both conditions are needed to block the SKU. A purchase without a stored purchaseId, or
        // a stored purchaseId with no purchase in the list, still gives AVAILABLE.
        return if (recentPurchase == null ||
            purchaseSettings.purchaseId(skuId) == null) {
            SkuData(
                skuInfo,
                AvailabilityState.AVAILABLE
            )
        } else {
            // A recent purchase with a stored purchaseId is not finished yet
            SkuData(
                skuInfo,
                AvailabilityState.CURRENTLY_NOT_AVAILABLE
            )
        }
    }

    /**
     * Computes the [SkuData] of a subscription sku.
     */
    private fun createSubscriptionSkuDataValue(
        skuId: String
    ): SkuData {
        // Same early exit as for in-app SKUs. Without details or a price there is nothing to
        // launch the flow with, so the price is null.
        val skuDetails = subscriptionSkus.value?.find { it.sku == skuId }
        val skuInfo = skuDetails?.price
        if (skuDetails == null || skuInfo == null) {
            return SkuData(
                null, AvailabilityState.CURRENTLY_NOT_AVAILABLE
            )
        }

        // An unknown SKU gives null here. That skips the upgrade gate and both membership checks,
        // so such a SKU can still end up AVAILABLE.
        val payedContent = ProductIdentifier.fromSku(getApplication(), skuId)

        // Pro account upgrades currently not available
        if (!purchaseSettings.proAccountUpgradesAvailable()
            && (payedContent == ProductIdentifier.SUBSCRIPTION_PRO || payedContent == ProductIdentifier.SUBSCRIPTION_PRO_PLUS)) {
            // The upgrade flag only blocks PRO and PRO_PLUS products. Any other subscription
            // product passes this check.
            return SkuData(
                skuInfo, AvailabilityState.CURRENTLY_NOT_AVAILABLE
            )
        }

        // No user logged in
        if (user.value == null) {
            return SkuData(
                skuInfo, AvailabilityState.USER_NOT_LOGGED_IN
            )
        }

        // Already PRO user
        if (payedContent?.subscriptionId() == SubscriptionId.PRO && user.value?.membership?.isProUser == true) {
            // Each membership check only blocks the matching tier. A PRO user looking at a
            // PRO_PLUS SKU passes both checks and can reach AVAILABLE.
            return SkuData(
                skuInfo, AvailabilityState.CURRENTLY_NOT_AVAILABLE
            )
        }

        // Already PRO+ user
        if (payedContent?.subscriptionId() == SubscriptionId.PRO_PLUS && user.value?.membership?.isProPlusUser() == true) {
            return SkuData(
                skuInfo, AvailabilityState.CURRENTLY_NOT_AVAILABLE
            )
        }

        // Any value other than true from isSubscriptionSupported gives NOT_SUPPORTED instead of
        // AVAILABLE.
        val available =
            if (billingManager.isSubscriptionSupported() == true)
                AvailabilityState.AVAILABLE
            else
                AvailabilityState.NOT_SUPPORTED

        return SkuData(
            skuInfo, available
        )
    }

    /**
     * A plain purchase passes null as oldSkuId. This is the only difference from upgrade.
     */
    override fun purchase(activity: Activity, skuId: String, skuType: SkuType, id: String) {
        initiatePurchaseFlow(activity, skuId, skuType, null, id)
    }

    /**
     * Passes the SKU being replaced on to launchPurchaseFlow. Every other step is shared with
     * purchase.
     */
    override fun upgrade(activity: Activity, skuId: String, oldSkuId: String, skuType: SkuType, id: String) {
        initiatePurchaseFlow(activity, skuId, skuType, oldSkuId, id)
    }

    /**
     * Both branches first refresh data, then reset progress, then check availability again with
     * the fresh state. Only if the SKU is still AVAILABLE and its details exist do they store the
     * purchaseId and launch the flow. Subscriptions refresh the user and rely on membership;
     * in-app items sync the purchases repository and first ask whether purchaseId is already
     * owned.
     */
    private fun initiatePurchaseFlow(activity: Activity, skuId: String, skuType: SkuType, oldSkuId: String?, purchaseId: String) {
        if (skuType == SkuType.SUBSCRIPTION) {
            // This is cleared again inside requestSyncDataUpdate, once the user data has been refreshed.
            _progressLiveData.value = ProgressState.PREPARING_PURCHASE

            // The availability check has to run inside this callback. Run earlier, it would read
            // the user from before the sync.
            user.requestSyncDataUpdate {
                // Drops PREPARING_PURCHASE. The state becomes FINISHING_PURCHASE instead of IDLE
                // if any validation is still pending.
                updateProgressLiveData()

                // Recomputed after the update so the membership checks see the refreshed user.
                val available = createSubscriptionSkuDataValue(skuId)
                val skuDetails = subscriptionSkus.value?.find { it.sku == skuId }

                if (available.state == AvailabilityState.AVAILABLE && skuDetails != null) {
                    // The local purchase state seems to be up-to-date -> launch purchase-flow
                    AppAnalytics.beginCheckout(skuId, purchaseId)
                    // Must come before the flow is launched. onPurchaseFlowFinished and
                    // validateInAppPurchase look the purchaseId up by SKU, and
                    // validateInAppPurchase refuses to validate or consume a purchase when none is
                    // stored.
                    purchaseSettings.storePurchaseId(skuId, purchaseId)
                    // Ends here on the success path. Results come back later through
                    // onPurchaseFlowFinished and onPurchasesUpdated.
                    billingManager.launchPurchaseFlow(activity, skuDetails, oldSkuId)
                } else {
                    // The local purchase state seems to be outdated -> do a connection-retry
                    refreshPurchases()
                }
            }
        } else {
            // Same PREPARING_PURCHASE state as the subscription branch. Here it is cleared in
            // onResult after the ownership lookup.
            _progressLiveData.value = ProgressState.PREPARING_PURCHASE
            // The sync error is ignored. The ownership lookup runs even after a failed sync,
            // against whatever the repository already holds.
            RepositoryManager.instance(getApplication()).requestSync(type = Repository.Type.PURCHASES) { _ ->
                oa.util().block {
                    // Looks up purchaseId in the purchases repository. Its Boolean? answer arrives
                    // in onResult below.
                    RepositoryManager.instance(getApplication())
                        .purchases.hasId(purchaseId, false)
                }
                    .async(object : ResultListener<Boolean?> {
                        override fun onResult(result: Boolean?) {
                            // The progress reset is the first step of onResult, so it runs on both
                            // the owned and the not-owned path.
                            updateProgressLiveData()

                            // Only an explicit true counts as owned. A null or false result goes
                            // on to the local availability check.
                            if (result == true) {
                                // User already bought the item
                                Logger.error("javaClass", "Trying to start a purchase-flow for an already owned item. Check if app frontend is refreshed correctly and in sync with the user's purchases")
                                Toast.makeText(getApplication(), R.string.payments_boughtThisTour, Toast.LENGTH_LONG).show()
                                // Requests one more purchases sync and stops here, without
                                // launching any purchase flow.
                                RepositoryManager.instance(getApplication()).requestSync(Repository.Type.PURCHASES)
                                return
                            }

                            // Rebuilt after the sync so that a purchase list changed in the
                            // meantime is taken into account.
                            val available = createInAppSkuDataValue(skuId)
                            val skuDetails = inAppSkus.value?.find { it.sku == skuId }

                            if (available.state == AvailabilityState.AVAILABLE && skuDetails != null) {
                                // The local purchase state seems to be up-to-date -> launch purchase-flow
                                AppAnalytics.beginCheckout(skuId, purchaseId)
                                purchaseSettings.storePurchaseId(skuId, purchaseId)
                                billingManager.launchPurchaseFlow(activity, skuDetails, oldSkuId)
                            } else {
                                // The local purchase state seems to be outdated -> do a connection-retry
                                refreshPurchases()
                            }
                        }
                    })
            }
        }
    }


    /**
     * Acquire a new connection if the [billingManager] is not connected.
     */
    override fun refreshPurchases() {
        // connect() is only called when connectionState() returns 0. Any other state leaves the
        // connection as it is, and nothing is reloaded directly here.
        if (billingManager.connectionState() == 0) {
            billingManager.connect()
        }
    }

    /**
     * Issues two independent queries. A response other than OK leaves the previous list in place,
     * so details loaded earlier stay visible. Every onPurchasesUpdated calls this again.
     */
    private fun loadSkuDetails() {
        billingManager.querySkuDetails(BillingClient.SkuType.INAPP,
            ProductIdentifier.inAppSkus(getApplication()).toList()) { responseCode, skuDetailsList ->
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                inAppSkus.value = skuDetailsList
            }
        }

        billingManager.querySkuDetails(BillingClient.SkuType.SUBS,
            ProductIdentifier.subscriptionSkus(getApplication()).toList()) { responseCode, skuDetailsList ->
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                subscriptionSkus.value = skuDetailsList
            }
        }
    }

    /**
     * Disconnects the billing manager together with the ViewModel, since this ViewModel is the
     * only place that opened the connection.
     */
    override fun onCleared() {
        super.onCleared()
        billingManager.disconnect()
    }

    override fun onBillingClientSetupFinished() {
        Logger.debug("BillingViewModel", "onBillingClientSetupFinished()")
    }

    /**
     * Two result codes commit the token as consumed. ITEM_NOT_OWNED does so too, so a purchase
     * that can no longer be consumed is not tried again. Only OK also edits inAppPurchases.
     */
    override fun onConsumeFinished(resultCode: Int, token: String) {
        Logger.debug("BillingViewModel", "onConsumeFinished(), (token=$token, resultCode=$resultCode)")

        when (resultCode) {
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> {
                // Item not owned
                Logger.error("BillingViewModel", "onConsumeFinished(), (token=$token, resultCode=$resultCode), Fatal error: item not owned")
                // Remove purchase token
                purchaseSettings.commitPurchaseConsumed(token)
                return
            }
            BillingClient.BillingResponseCode.OK -> {
                // Consume succeeded
                Logger.error("BillingViewModel", "onConsumeFinished(), (token=$token, resultCode=$resultCode), consume succeeded")
                // Remove purchase token
                purchaseSettings.commitPurchaseConsumed(token)
                // Remove the consumed in-app purchase
                val list = inAppPurchases.value?.toMutableList()
                // removeAll returns true only when an entry matched. The LiveData is reassigned,
                // and skuData streams recomputed, only in that case.
                if (list != null && list.removeAll { it.purchaseToken == token }) {
                    inAppPurchases.value = list
                }
            }
            else -> {
                // Invalid responseCode
                Logger.error("BillingViewModel", "onConsumeFinished(), (token=$token, resultCode=$resultCode), invalid responseCode")
            }
        }
    }

    /**
     * The purchase itself is not handled here; validation starts from onPurchasesUpdated. This
     * method only logs, reports analytics and, for ITEM_ALREADY_OWNED, calls refreshPurchases.
     */
    override fun onPurchaseFlowFinished(resultCode: Int) {
        when (resultCode) {
            BillingClient.BillingResponseCode.ERROR,
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingClient.BillingResponseCode.DEVELOPER_ERROR,
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED,
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> {
                // purchase failed
                Logger.error("BillingViewModel", "onPurchaseFlowFinished(), resultCode=$resultCode, invalid response")
            }

            // RESOLVED
            BillingClient.BillingResponseCode.OK -> {
                /*
                 * Purchase flow finished successfully.
                 */
                val productIdentifier =
                    ProductIdentifier.fromSku(getApplication(), purchaseSettings.lastStartedPurchaseFlowSku())
                        ?: return
                // Returns without logging or analytics when the last started flow's SKU has no
                // stored purchaseId.
                val purchaseId = purchaseSettings
                    .purchaseId(productIdentifier.skuId(getApplication()))
                    ?: return

                val skus = inAppSkus.value
                val skuInfo = skus?.find { it.sku == purchaseId }?.price
                val skuExtra = skus?.find { it.sku == purchaseId }?.priceCurrencyCode

                // Only these four products send an analytics event. Any other product just falls
                // through to the debug log.
                when (productIdentifier) {
                    ProductIdentifier.BOOK_1 -> {
                        AppAnalytics.ecommercePurchaseBook(purchaseId, skuInfo, skuExtra)
                    }
                    ProductIdentifier.TOUR_1 -> {
                        AppAnalytics.ecommercePurchaseTour(purchaseId, skuInfo, skuExtra)
                    }
                    ProductIdentifier.SUBSCRIPTION_PRO -> {
                        AppAnalytics.ecommercePurchasePro(getApplication(), skuInfo, skuExtra)
                    }
                    ProductIdentifier.SUBSCRIPTION_PRO_PLUS -> {
                        AppAnalytics.ecommercePurchaseProPlus(getApplication(), skuInfo, skuExtra)
                    }
                    else -> {}
                }

                Logger.debug("BillingViewModel", "onPurchaseFlowFinished(), resultCode=$resultCode, purchase flow finished")
            }

            // CANCELLED
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                // User cancelled the purchase flow
                val productIdentifier =
                    ProductIdentifier.fromSku(getApplication(), purchaseSettings.lastStartedPurchaseFlowSku())
                        ?: return
                // Returns without logging when no purchaseId is stored for the last started SKU,
                // same as the OK branch.
                val purchaseId = purchaseSettings
                    .purchaseId(productIdentifier.skuId(getApplication()))
                    ?: return
                Logger.debug("BillingViewModel", "onPurchaseFlowFinished(), resultCode=$resultCode, user cancelled purchase flow for ${productIdentifier.name}, purchaseId=$purchaseId")
            }

            // Unlike the other branches, this one never returns early. Null product and purchaseId
            // values are just written into the log as null.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // Item already owned
                val productIdentifier =
                    ProductIdentifier.fromSku(getApplication(), purchaseSettings.lastStartedPurchaseFlowSku())
                // Stays null when the last started SKU maps to no product.
                val purchaseId = productIdentifier?.let {
                    purchaseSettings.purchaseId(it.skuId(getApplication()))
                }

                Logger.debug("BillingViewModel", StringBuilder()
                    .append("onPurchaseFlowFinished(), ")
                    .append("resultCode=").append(resultCode)
                    .append(", item already owned ")
                    .append(productIdentifier?.name)
                    .append(", purchaseId=").append(purchaseId)
                    .toString())

                // Reconnect if necessary
                refreshPurchases()
            }
            else -> {
                // Unknown response
                Logger.error("BillingViewModel", "onPurchaseFlowFinished(), resultCode=$resultCode, invalid response")
            }
        }
    }

    /**
     * Callback with the current purchases.
     *
     * Subscriptions and consumables are published and validated separately,
     * afterwards the SKU details are reloaded.
     */
    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        // Sorts purchases by their first SKU only. Purchases whose first SKU maps to no product
        // land in neither list and are not validated.
        Logger.debug("BillingViewModel", "onPurchasesUpdated(), updating purchases")

        // Validate subscriptions if necessary
        val updatedSubscriptions = purchases.filter {
            // An empty skus list passes null to fromSku.
            val productIdentifier = ProductIdentifier.fromSku(getApplication(), it.skus.firstOrNull())
            productIdentifier != null && productIdentifier.isSubscription(getApplication())
        }
        // The list is published before validation starts. Validation results do not change this
        // list.
        subscriptions.value = updatedSubscriptions
        updatedSubscriptions.forEach { validateSubscription(it) }

        // Publish consumables if necessary
        val consumables = purchases.filter {
            val productIdentifier = ProductIdentifier.fromSku(getApplication(), it.skus.firstOrNull())
            productIdentifier != null && !productIdentifier.isSubscription(getApplication())
        }

        // Replacing the list makes every IN_APP skuData stream recompute right away.
        inAppPurchases.value = consumables
        // Only new validations added tokens to tokensToBeValidated. Progress is updated after both
        // loops, so it shows FINISHING_PURCHASE as soon as one request is in flight.
        consumables.forEach { validateInAppPurchase(it) }

        // Check global progress state
        updateProgressLiveData()
        // Refresh SKU details
        loadSkuDetails()
    }

    /**
     * Updates the progress state from the tokens still to be validated.
     */
    private fun updateProgressLiveData() {
        // Example: with two tokens pending the state is FINISHING_PURCHASE, and only after both
        // are removed does it return to IDLE. Any PREPARING_PURCHASE value is overwritten.
        val currentValue =
            if (tokensToBeValidated.isEmpty()) ProgressState.IDLE else ProgressState.FINISHING_PURCHASE

        _progressLiveData.value = currentValue
    }

    /**
     * Validate a purchased subscription at the backend, unless it was validated before.
     */
    private fun validateSubscription(subscription: Purchase) {
        // Order: reject unknown or non-subscription products, skip tokens that are stored as
        // validated, skip tokens already in flight. Only then is the backend request sent.
        Logger.debug("BillingViewModel", "validateSubscription(): $subscription")

        val productIdentifier = ProductIdentifier.fromSku(
            getApplication(), subscription.skus.firstOrNull()
        )
        // The SubscriptionId's skuId is sent to the backend instead of a stored purchaseId.
        // Subscriptions therefore need no storePurchaseId entry to be validated.
        val subscriptionIdentifier = productIdentifier?.subscriptionId()?.skuId
        if (productIdentifier == null || !productIdentifier.isSubscription(getApplication()) || subscriptionIdentifier == null) {
            Logger.error("BillingViewModel", "validateSubscription(): $subscription, Fatal error: unknown/non-subscription purchase")
            return
        }

        // Remember if this subscription has already been validated
        val validated = purchaseSettings.validatedSubscriptions()
        // The check is persisted in purchaseSettings, so it still holds after the app restarts. A
        // null set counts as nothing validated.
        if (validated?.contains(subscription.purchaseToken) == true) {
            // This subscription is already validated
            Logger.debug("BillingViewModel", "validateSubscription(): $subscription, already validated -> skip")
            return
        }
        Logger.debug("BillingViewModel", "validateSubscription(), $subscription, starting backend validation")

        // Covers repeated onPurchasesUpdated calls for the same purchase while its first request
        // is still running.
        if (tokensToBeValidated.contains(subscription.purchaseToken)) {
            Logger.debug("BillingViewModel", "validateSubscription(), $subscription, token is already scheduled to be validated ... ")
            return
        }
        // Added before the request, so the updateProgressLiveData call at the end of
        // onPurchasesUpdated already sees it.
        tokensToBeValidated.add(subscription.purchaseToken)
        oa.inAppPurchases().validatePurchase(
            subscription.skus[0],
            subscription.orderId,
            subscription.purchaseToken,
            subscriptionIdentifier,
            true
        )
            .async(object : ResultListener<CommunityResult<Boolean?>> {
                override fun onResult(result: CommunityResult<Boolean?>?) {
                    // On these two failure paths the token is neither stored as validated nor kept
                    // in flight. The next onPurchasesUpdated therefore sends it again.
                    if (result == null) {
                        // Purchase validation request failed
                        tokensToBeValidated.remove(subscription.purchaseToken)
                        updateProgressLiveData()
                        Logger.error("BillingViewModel", "validateSubscription(), ${subscription}, subscription validation request failed -> try again later")
                        return
                    } else if (result.error != null || result.data == null) {
                        // User not logged in
                        tokensToBeValidated.remove(subscription.purchaseToken)
                        updateProgressLiveData()
                        Logger.error("BillingViewModel", "validateSubscription(), ${subscription}, subscription validation failed - User not logged in -> try again later")
                        return
                    }

                    // Remember this subscription has already been validated
                    purchaseSettings.addToValidatedSubscriptions(subscription.purchaseToken)

                    // The token was stored as validated just before this check. A subscription the
                    // backend rejected is also never sent again.
                    if (result.data != true) {
                        // Invalid subscription
                        tokensToBeValidated.remove(subscription.purchaseToken)
                        updateProgressLiveData()
                        Logger.error("BillingViewModel", "validateSubscription(), ${subscription}, invalid subscription -> backend purchase validation failed")
                        return
                    }

                    // Subscription validated, sync user data
                    Logger.debug("BillingViewModel", "validateSubscription(), ${subscription}, backend subscription validation successful -> trigger sync")

                    // The token stays in flight until this forced profile sync ends. Progress
                    // keeps FINISHING_PURCHASE until the refreshed membership is loaded, and the
                    // subscription event is only sent if the sync succeeded.
                    RepositoryManager.instance(getApplication())
                        .requestSync(SyncTrigger.FORCED, Repository.Type.USER_PROFILE) { error: SyncError? ->
                            tokensToBeValidated.remove(subscription.purchaseToken)
                            updateProgressLiveData()
                            if (error == null) {
                                // Publish the validated subscription
                                _subscriptionEvent.value = productIdentifier.subscriptionId()
                            }
                        }
                }
            })
    }

    /**
     * Validate a purchased consumable at the backend and consume it afterwards.
     *
     * Purchases that were already validated are consumed directly.
     */
    private fun validateInAppPurchase(purchase: Purchase) {
        // Tokens already listed in purchasesToBeConsumed go straight to consume. All others need a
        // stored purchaseId and must not be in flight before the backend request starts.
        Logger.debug("BillingViewModel", "validateInAppPurchase(): $purchase")

        val productIdentifier = ProductIdentifier.fromSku(
            getApplication(), purchase.skus.firstOrNull()
        )
        if (productIdentifier == null || productIdentifier.isSubscription(getApplication())) {
            Logger.error("BillingViewModel", "validateInAppPurchase(): $purchase, Fatal error: unknown/non consumable")
            return
        }

        // Already validated purchases are consumed directly
        val toBeConsumed = purchaseSettings.purchasesToBeConsumed()
        // A null set means nothing is waiting to be consumed, so the purchase goes on to
        // validation.
        if (toBeConsumed != null && toBeConsumed.contains(purchase.purchaseToken)) {
            Logger.debug("BillingViewModel", "validateInAppPurchase(): $purchase, already validated -> consume directly")
            billingManager.consume(purchase.purchaseToken)
            return
        }

        // Get the purchaseId corresponding to this purchase
        val purchaseId = purchaseSettings.purchaseId(purchase.skus[0])
        // The purchaseId stored by initiatePurchaseFlow under this SKU is required. Without it the
        // purchase stays unconsumed and is checked again on the next update.
        if (purchaseId == null) {
            // No purchaseId found, do not consume item
            Logger.error("BillingViewModel", "validateInAppPurchase(): $purchase, Fatal error: missing purchaseId -> do not consume")
            return
        }

        Logger.debug("BillingViewModel", "validateInAppPurchase(), $purchase, starting backend validation")

        // Check if this purchase is already being validated
        if (tokensToBeValidated.contains(purchase.purchaseToken)) {
            // Same guard as for subscriptions, checked only after the purchaseId lookup.
            Logger.debug("BillingViewModel", "validateInAppPurchase(), $purchase, token is already scheduled to be validated ... ")
            return
        }
        // Added before the request, so the progress update in onPurchasesUpdated shows
        // FINISHING_PURCHASE.
        tokensToBeValidated.add(purchase.purchaseToken)

        // Update local state and consume purchase
        oa.inAppPurchases()
            .validatePurchase(purchase.skus[0], purchase.orderId, purchase.purchaseToken, purchaseId, false)
            .async(object : ResultListener<CommunityResult<Boolean?>> {
                override fun onResult(result: CommunityResult<Boolean?>?) {
                    // Returns before consume on both failure paths, so the purchase stays owned
                    // and is validated again on the next onPurchasesUpdated.
                    if (result == null) {
                        // Purchase validation request failed
                        tokensToBeValidated.remove(purchase.purchaseToken)
                        updateProgressLiveData()
                        Logger.error("BillingViewModel", "validateInAppPurchase(), $purchase, purchase validation request failed, do not consume -> try again later")
                        return
                    } else if (result.error != null || result.data == null) {
                        // User not logged in
                        tokensToBeValidated.remove(purchase.purchaseToken)
                        updateProgressLiveData()
                        Logger.error("BillingViewModel", "validateInAppPurchase(), $purchase, purchase validation failed - User not logged in, do not consume -> try again later")
                        return
                    }

                    // Remember this purchase has already been validated
                    // and safe to consume. If consume keeps failing we do not
                    // have to validate it again and again.
                    purchaseSettings.addToPurchasesToBeConsumed(purchase.purchaseToken)

                    // Once the token is recorded, both a rejected and an accepted purchase reach
                    // the consume call below. Only the accepted one also triggers a purchases
                    // sync, and its token leaves the in-flight set after that sync.
                    if (result.data != true) {
                        // Invalid purchase
                        tokensToBeValidated.remove(purchase.purchaseToken)
                        updateProgressLiveData()
                        Logger.error("BillingViewModel", "validateInAppPurchase(), $purchase, invalid purchase-> backend purchase validation failed")
                    } else {
                        Logger.debug("BillingViewModel", "validateInAppPurchase(), $purchase, backend purchase validation successful -> trigger sync")

                        // Purchase validated, sync data
                        RepositoryManager.instance(getApplication()).requestSync(type = Repository.Type.PURCHASES) { error: SyncError? ->
                            tokensToBeValidated.remove(purchase.purchaseToken)
                            updateProgressLiveData()
                        }
                    }

                    // Runs without waiting for the purchases sync. The outcome arrives in
                    // onConsumeFinished, which calls commitPurchaseConsumed for OK and
                    // ITEM_NOT_OWNED.
                    billingManager.consume(purchase.purchaseToken)

                }
            })
    }
}
