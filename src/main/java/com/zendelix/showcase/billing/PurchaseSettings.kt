/*
 * Keeps purchase bookkeeping in a private SharedPreferences file and decides whether purchases and
 * pro account upgrades are offered. Purchase ids per SKU, the SKU of the last started flow, tokens
 * waiting to be consumed and validated subscription tokens all survive restarts. Availability
 * joins a developer override, a stored flag written by updateCmsState and a build resource flag.
 * The companion functions create a new instance on each call.
 */
package com.zendelix.showcase.billing

import android.content.Context
import android.content.SharedPreferences
import com.zendelix.mountnpass.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.project.CmsProjectSettings
import com.zendelix.showcase.OAApplication

class PurchaseSettings(val context: Context) {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun updateCmsState(context: Context, callback: ((Boolean) -> Unit)? = null) {
            PurchaseSettings(context).updateCmsState(callback)
        }

        @JvmStatic
        fun purchasesAvailable(context: Context): Boolean {
            return PurchaseSettings(context).purchasesAvailable()
        }

        @JvmStatic
        fun proAccountUpgradesAvailable(context: Context): Boolean {
            return PurchaseSettings(context).proAccountUpgradesAvailable()
        }
    }

    private val preferences: SharedPreferences =
        context.getSharedPreferences("purchase_settings", Context.MODE_PRIVATE)

    /**
     * Both values go in one edit, so they are applied together; buying the same SKU again replaces
     * its earlier id.
     */
    fun storePurchaseId(skuId: String, purchaseId: String) {
        preferences.edit()
            .putString(skuId, purchaseId)
            .putString("last_started_purchase_flow_sku", skuId)
            .apply()
    }

    fun lastStartedPurchaseFlowSku(): String? {
        return preferences.getString("last_started_purchase_flow_sku", null)
    }

    fun purchaseId(skuId: String): String? {
        return preferences.getString(skuId, null)
    }

    fun addToPurchasesToBeConsumed(purchaseToken: String) {
        // The returned set is copied before it is changed, since SharedPreferences does not allow
        // its returned set to be modified; adding a token that is already present leaves the set
        // the same.
        val list = preferences.getStringSet("purchases_to_be_consumed", mutableSetOf())?.toMutableSet()
        list?.add(purchaseToken)
        preferences.edit().putStringSet("purchases_to_be_consumed", list).apply()
    }

    fun commitPurchaseConsumed(purchaseToken: String) {
        val list = preferences.getStringSet("purchases_to_be_consumed", mutableSetOf())?.toMutableSet()
        // Removing a token that is not in the set just writes the same set back.
        list?.remove(purchaseToken)
        preferences.edit().putStringSet("purchases_to_be_consumed", list).apply()
    }

    fun purchasesToBeConsumed(): Set<String>? {
        return preferences.getStringSet("purchases_to_be_consumed", emptySet())
    }

    fun addToValidatedSubscriptions(purchaseToken: String) {
        val list = preferences.getStringSet("validated_subscriptions", mutableSetOf())?.toMutableSet()
        list?.add(purchaseToken)
        preferences.edit().putStringSet("validated_subscriptions", list).apply()
    }

    fun validatedSubscriptions(): Set<String>? {
        return preferences.getStringSet("validated_subscriptions", emptySet())
    }

    fun purchasesAvailable(): Boolean {
        // Elvis binds tighter than ||, so this is (forcePurchases() ?: false) || stored flag;
        // before any CMS update the stored flag defaults to true.
        val cmsEnabled = OAApplication.getDeveloperSettings(context)?.forcePurchases() ?: false || preferences.getBoolean("purchases_activated", true)

        // The resource flag always has the last word: even a forced override gives false when the
        // build turns purchases off.
        return cmsEnabled && context.resources.getBoolean(R.bool.in_app_purchases__enabled)
    }

    fun proAccountUpgradesAvailable(): Boolean {
        val cmsEnabled = OAApplication.getDeveloperSettings(context)?.forceProAccountUpgrades() ?: false || preferences.getBoolean("pro_account_upgrades_activated", true)

        return cmsEnabled && context.resources.getBoolean(R.bool.in_app_purchases__enable_pro_account_upgrades)
    }

    /**
     * Update our internal flag for enabled purchases.
     * Uses server calls to verify the calculated state.
     */
    fun updateCmsState(callback: ((Boolean) -> Unit)? = null) {
        // Only the purchases resource flag is checked here; when it is off, no request is made,
        // the stored flags stay as they are and the callback gets false.
        if (context.resources.getBoolean(R.bool.in_app_purchases__enabled)) {
            val oax = OAX(context)
            oax.projectX().cmsProjectSettings().async(object : ResultListener<CmsProjectSettings?> {
                fun applySettings(settings: CmsProjectSettings?) {
                    if (settings != null) {
                        // For example, pointsOfSale holding only PREMIUM stores
                        // purchases_activated true and pro_account_upgrades_activated false.
                        val purchasesActivated = settings.pointsOfSale.contains(CmsProjectSettings.PointOfSale.PREMIUM)
                        val proAccountUpgradesAvailable = settings.pointsOfSale.contains(CmsProjectSettings.PointOfSale.PRO)
                        preferences.edit()
                            .putBoolean("purchases_activated", purchasesActivated)
                            .putBoolean("pro_account_upgrades_activated", proAccountUpgradesAvailable)
                            .apply()

                        // true means settings arrived and were stored; null settings keep the
                        // earlier flags and report false.
                        callback?.invoke(true)
                    } else {
                        callback?.invoke(false)
                    }
                }

                override fun onResult(settings: CmsProjectSettings?) {
                    applySettings(settings)
                }
            })
        } else {
            callback?.invoke(false)
        }
    }
}
