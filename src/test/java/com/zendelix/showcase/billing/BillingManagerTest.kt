/*
 * Checks BillingManager under Robolectric, where nothing answers the billing connection: setup
 * never finishes, no purchases are reported, subscription support stays unknown and the connection
 * state never equals 2. It also checks how product identifiers map to SKU ids built from the
 * package name, and back again.
 */
package com.zendelix.showcase.billing

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Without the Play Store the billing connection never comes up: nothing is owned or bought. */
@RunWith(RobolectricTestRunner::class)
class BillingManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun withoutPlayStoreNothingIsOwnedAndSubscriptionsAreUnknown() {
        var setUp = false
        var updates = 0
        val manager = BillingManager(context, object : BillingManager.BillingUpdatesListener {
            override fun onBillingClientSetupFinished() { setUp = true }
            override fun onConsumeFinished(resultCode: Int, token: String) {}
            override fun onPurchaseFlowFinished(resultCode: Int) {}
            override fun onPurchasesUpdated(purchases: List<Purchase>) { updates++ }
        })
        // Runs the main looper once, so any callback posted by the connection attempt would be
        // delivered before the assertions.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(setUp)
        assertEquals(0, updates)
        assertNull(manager.isSubscriptionSupported())
        assertTrue(manager.connectionState() != 2)
    }

    @Test
    fun skuIdsCarryThePackageAndMapBackToTheirProduct() {
        // The SKU is the package name plus a product suffix, and fromSku turns it back into the
        // same product.
        val pro = ProductIdentifier.SUBSCRIPTION_PRO.skuId(context)
        assertEquals("${context.packageName}.pro", pro)
        assertEquals(ProductIdentifier.SUBSCRIPTION_PRO, ProductIdentifier.fromSku(context, pro))
        assertTrue(ProductIdentifier.SUBSCRIPTION_PRO_PLUS.isSubscription(context))
        assertFalse(ProductIdentifier.TOUR_1.isSubscription(context))
        // A SKU with another package prefix maps to null rather than to the product with the same
        // suffix.
        assertNull(ProductIdentifier.fromSku(context, "other.app.pro"))
    }
}
