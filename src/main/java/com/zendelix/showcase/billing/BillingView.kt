/*
 * Declares how billing UI is attached to a fragment with a billing view model.
 */
package com.zendelix.showcase.billing

import com.zendelix.showcase.framework.BaseFragment

interface BillingView {
    fun provide(fragment: BaseFragment, viewModel: IBillingViewModel)
}
