package com.zendelix.showcase

import com.zendelix.mountnpass.R

/** The attribute sets the app's own views read from their layout XML (res/values/attrs_app.xml). */
object AppStyles {
    object Styleable {
        /** 0 interactive (boolean), 1 rating (float). */
        @JvmField val ratingViewAttrs: IntArray = R.styleable.RatingView

        /** 0 colorOne, 1 colorTwo (colors), 2 percentage (0..100). */
        @JvmField val percentageViewAttrs: IntArray = R.styleable.PercentageView

        /** 0 alwaysVisible (boolean). */
        @JvmField val BuddyBeaconStatusBannerView: IntArray = R.styleable.BuddyBeaconStatusBannerView
    }
}
