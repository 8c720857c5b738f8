package com.zendelix.showcase.framework.extensions

import com.zendelix.sdk.objects.ooi.Membership

/** Pro+ is the Pro membership of level 2 and above (Pro is level 1). */
fun Membership.isProPlusUser(): Boolean = isProUser && level >= 2
