package com.zendelix.showcase.billing

import android.app.Activity
import androidx.lifecycle.LiveData

/**
 * Purchases and subscriptions as the screens see them: the state of each SKU, the progress of a
 * purchase and the subscriptions validated by the backend.
 */
interface IBillingViewModel {

    enum class SkuType { IN_APP, SUBSCRIPTION }

    enum class AvailabilityState { AVAILABLE, CURRENTLY_NOT_AVAILABLE, NOT_SUPPORTED, USER_NOT_LOGGED_IN }

    enum class ProgressState { IDLE, PREPARING_PURCHASE, FINISHING_PURCHASE }

    /** [text] is the SKU's price as the store shows it, null while the store gave no details. */
    data class SkuData(val text: String?, val state: AvailabilityState)

    val progressLiveData: LiveData<ProgressState>

    val subscriptionEvent: LiveData<SubscriptionId>

    fun skuData(skuId: String, skuType: SkuType): LiveData<SkuData>

    fun purchase(activity: Activity, skuId: String, skuType: SkuType, id: String)

    fun upgrade(activity: Activity, skuId: String, oldSkuId: String, skuType: SkuType, id: String)

    fun refreshPurchases()
}
