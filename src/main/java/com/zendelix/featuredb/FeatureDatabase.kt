package com.zendelix.featuredb

import com.zendelix.label.LabelProvider

/**
 * Skyline's features (the labels of places), kept as LabelProvider's tiles.
 */
class FeatureDatabase private constructor() {

    fun deleteAll() = LabelProvider.getInstance().deleteAll()

    companion object {
        private val instance = FeatureDatabase()

        @JvmStatic
        fun getInstance(): FeatureDatabase = instance
    }
}
