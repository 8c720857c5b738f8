package com.zendelix.showcase.framework.extensions

import androidx.fragment.app.Fragment
import com.zendelix.mountnpass.R
import com.zendelix.showcase.framework.util.LocationConverter

/** Whether the fragment can offer documents: they belong to the DMS, and the fragment must be able to add its child. */
fun supportsDocuments(fragment: Fragment): Boolean =
    LocationConverter.canCommitTransaction(fragment) && fragment.resources.getBoolean(R.bool.dms__enabled)
