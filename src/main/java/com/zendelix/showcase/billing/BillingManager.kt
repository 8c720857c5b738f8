/*
 * The constructor builds a client with this manager as its purchase listener, and `init` connects.
 * A successful set-up notifies the listener and queries the owned purchases. The combined in-app
 * and subscription purchases are cached in `purchases`, and `launchPurchaseFlow` looks up the old
 * subscription's token there. After a purchase flow returns OK, the purchases are queried again,
 * so the cache and the listener stay current. Query, consume and set-up results reach the listener
 * through the main-thread handler. `onPurchaseFlowFinished` is the exception: it is called
 * directly, both from `launchPurchaseFlow` and from `onPurchasesUpdated`.
 */
package com.zendelix.showcase.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.zendelix.showcase.framework.Logger

/**
 * The connection to Google Play billing: connects on creation, reports the owned purchases after
 * each connect and purchase flow, launches purchase flows and consumes purchases.
 */
class BillingManager(context: Context, private val listener: BillingUpdatesListener) : PurchasesUpdatedListener {

    /**
     * The SKU-details callback and these methods, except `onPurchaseFlowFinished`, run on the main
     * thread.
     */
    interface BillingUpdatesListener {
        fun onBillingClientSetupFinished()
        fun onConsumeFinished(resultCode: Int, token: String)
        fun onPurchaseFlowFinished(resultCode: Int)
        fun onPurchasesUpdated(purchases: List<Purchase>)
    }

    private val appContext = context.applicationContext
    /**
     * This is a `var` because `connect` swaps in a new client once the old one is closed.
     */
    private var client: BillingClient = newClient()
    /**
     * Empty until the first successful query, and written only inside a main-thread post.
     */
    private var purchases: List<Purchase> = emptyList()
    /** The client may answer on its own threads; the listener hears on the main thread. */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Property initializers run in declaration order, so `client` and `main` already exist when
     * `connect` runs here.
     */
    init {
        connect()
    }

    private fun newClient() = BillingClient.newBuilder(appContext).setListener(this).enablePendingPurchases().build()

    /** [BillingClient.ConnectionState]: 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    fun connectionState(): Int = client.connectionState

    fun connect() {
        // After `disconnect` the client reports `CLOSED` and is rebuilt here; in other states the
        // same client starts its connection again.
        if (client.connectionState == BillingClient.ConnectionState.CLOSED) client = newClient()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    main.post { listener.onBillingClientSetupFinished() }
                    // This runs on the set-up callback's thread, not on the main thread.
                    queryPurchases()
                } else {
                    Logger.error("BillingManager", "billing setup failed: ${result.responseCode} ${result.debugMessage}")
                }
            }

            // Nothing reconnects automatically; a caller must call `connect` again.
            override fun onBillingServiceDisconnected() {
                Logger.debug("BillingManager", "billing service disconnected")
            }
        })
    }

    fun disconnect() {
        client.endConnection()
    }

    /** Null while not connected. */
    fun isSubscriptionSupported(): Boolean? =
        if (client.isReady) client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).responseCode == BillingClient.BillingResponseCode.OK
        else null

    fun querySkuDetails(skuType: String, skus: List<String>, callback: (Int, List<SkuDetails>?) -> Unit) {
        val params = SkuDetailsParams.newBuilder().setType(skuType).setSkusList(skus).build()
        // `details` may be null; the callback receives it as it is.
        client.querySkuDetailsAsync(params) { result, details -> main.post { callback(result.responseCode, details) } }
    }

    /** Starts the store's purchase screen; with [oldSkuId] the owned subscription is replaced. */
    fun launchPurchaseFlow(activity: Activity, skuDetails: SkuDetails, oldSkuId: String?) {
        val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
        // Example: with `oldSkuId` "pro" and a cached purchase whose skus contain "pro", that
        // purchase's token becomes the old token. With no match, for example before the first
        // query finishes, a plain purchase flow is launched.
        oldSkuId?.let { old -> purchases.firstOrNull { old in it.skus }?.purchaseToken }?.let { token ->
            params.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(token).build())
        }
        val result = client.launchBillingFlow(activity, params.build())
        // Only a failure to launch is reported here; the flow's outcome arrives later in
        // `onPurchasesUpdated`.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) listener.onPurchaseFlowFinished(result.responseCode)
    }

    fun consume(purchaseToken: String) {
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()) { result, token ->
            main.post { listener.onConsumeFinished(result.responseCode, token) }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, updated: MutableList<Purchase>?) {
        // Every result is reported, not only OK. The `updated` list is ignored in favour of a
        // fresh query.
        listener.onPurchaseFlowFinished(result.responseCode)
        if (result.responseCode == BillingClient.BillingResponseCode.OK) queryPurchases()
    }

    /** Reports the owned in-app purchases and subscriptions together. */
    private fun queryPurchases() {
        // The subscription query starts only after the in-app query answers. If either query is
        // not OK, nothing is reported and the cache keeps its old value.
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP) { inAppResult, inApp ->
            client.queryPurchasesAsync(BillingClient.SkuType.SUBS) { subsResult, subs ->
                if (inAppResult.responseCode == BillingClient.BillingResponseCode.OK && subsResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    main.post {
                        // In-app purchases come first in the list, then subscriptions.
                        purchases = inApp + subs
                        listener.onPurchasesUpdated(purchases)
                    }
                }
            }
        }
    }
}
