/*
 * Maps billing products between raw names, store SKU ids and subscription ids. SKU ids derive from
 * the package name, subscription status comes from membership in the subscription SKU set, and
 * reverse lookups scan every entry, returning null when nothing matches.
 */
package com.zendelix.showcase.billing

import android.content.Context
import com.zendelix.sdk.objects.ooi.PriceInfo
import java.util.Locale

enum class ProductIdentifier(private val rawValue: String) {
    TOUR_1("tour.1"),
    BOOK_1("book.1"),
    SUBSCRIPTION_PRO("pro"),
    SUBSCRIPTION_PRO_PLUS("proplus");

    /**
     * Lowercases with an English locale so the id does not change with the device language; for
     * package com.Example.App, BOOK_1 gives com.example.app.book.1.
     */
    fun skuId(context: Context): String = "${context.packageName.lowercase(Locale.ENGLISH)}.$rawValue"

    fun skuType(context: Context): IBillingViewModel.SkuType =
        if (isSubscription(context)) IBillingViewModel.SkuType.SUBSCRIPTION else IBillingViewModel.SkuType.IN_APP

    fun isSubscription(context: Context): Boolean {
        return subscriptionSkus(context).contains(skuId(context))
    }

    /**
     * Only the two subscription entries map to an id; in-app products give null.
     */
    fun subscriptionId(): SubscriptionId? = when (this) {
        SUBSCRIPTION_PRO -> SubscriptionId.PRO
        SUBSCRIPTION_PRO_PLUS -> SubscriptionId.PRO_PLUS
        else -> null
    }

    companion object {
        @JvmStatic
        fun inAppSkus(context: Context): Set<String> = setOf(TOUR_1.skuId(context), BOOK_1.skuId(context))

        @JvmStatic
        fun subscriptionSkus(context: Context): Set<String> =
            setOf(SUBSCRIPTION_PRO.skuId(context), SUBSCRIPTION_PRO_PLUS.skuId(context))

        @JvmStatic
        fun fromPriceInfo(priceInfo: PriceInfo?): ProductIdentifier? {
            return fromPriceInfoName(priceInfo?.name)
        }

        @JvmStatic
        fun fromPriceInfoName(priceInfoName: String?): ProductIdentifier? {
            // Compares raw values exactly, so a null, unknown or differently cased name yields
            // null.
            return values().firstOrNull { it.rawValue == priceInfoName }
        }

        @JvmStatic
        fun fromSku(context: Context, skuId: String?): ProductIdentifier? {
            // Rebuilds each entry's SKU id for the given context, so ids from another package name
            // never match.
            return values().firstOrNull { it.skuId(context) == skuId }
        }
    }
}
