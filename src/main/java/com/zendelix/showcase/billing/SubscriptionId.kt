package com.zendelix.showcase.billing

/** The subscriptions the backend knows; [skuId] is the id it validates them under. */
enum class SubscriptionId(val skuId: String) {
    PRO("pro"),
    PRO_PLUS("proplus")
}
