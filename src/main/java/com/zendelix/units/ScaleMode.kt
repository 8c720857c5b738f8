/*
 * How a length may switch to its larger unit; each LengthType holds one.
 */
package com.zendelix.units

enum class ScaleMode {
    ALWAYS_SCALE_DOWN,
    NEVER_SCALE_DOWN,
    SCALE_DOWN_WHEN_NECESSARY
}
