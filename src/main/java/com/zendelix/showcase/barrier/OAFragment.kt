/*
 * Gives subclasses an OAX bound to the application context, usable only between onCreate and
 * onDestroy, where it is cancelled.
 */
package com.zendelix.showcase.barrier

import android.os.Bundle
import com.zendelix.sdk.OAX
import com.zendelix.showcase.framework.BaseFragment

open class OAFragment : BaseFragment() {

    @get:JvmName("getOA")
    lateinit var oa: OAX
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        oa = OAX(requireContext().applicationContext)
    }

    override fun onDestroy() {
        super.onDestroy()

        oa.cancel()
    }

}
