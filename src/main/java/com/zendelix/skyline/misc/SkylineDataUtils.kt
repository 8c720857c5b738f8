package com.zendelix.skyline.misc

import com.zendelix.featuredb.FeatureDatabase

class SkylineDataUtils {
    companion object {
        /**
         * Creates a new instance of SkylineDataUtils.
         *
         * @return a new SkylineDataUtils
         */
        @JvmStatic
        fun newInstance(): SkylineDataUtils {
            return SkylineDataUtils()
        }
    }

    /**
     * Deletes all Skyline specific data from all used databases.
     */
    fun deleteAllSkylineData() {
        // Features are cleared before photos. If the first call throws, the photo database is left
        // untouched.
        FeatureDatabase.getInstance().deleteAll()
        com.zendelix.photodb.PhotoDatabase.getInstance().deleteAll()
    }
}
