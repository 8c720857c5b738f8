package com.zendelix.framework.views.rangebar

/** Told when a thumb of a [RangeBar] moves to another tick. */
interface OnRangeBarChangeListener {
    fun onIndexChangeListener(rangeBar: RangeBar?, leftThumbIndex: Int, rightThumbIndex: Int)
}
