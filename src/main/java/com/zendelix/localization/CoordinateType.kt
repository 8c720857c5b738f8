/*
 * The three coordinate formats a value can be given in.
 */
package com.zendelix.localization

enum class CoordinateType {
    DECIMAL,
    GEOGRAPHIC,
    UTM
}
