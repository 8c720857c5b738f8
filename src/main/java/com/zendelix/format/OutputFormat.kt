/*
 * Six named output variants for formatted values; the enum holds no behaviour.
 */
package com.zendelix.format

enum class OutputFormat {
    STANDARD,
    SHORT,
    VALUE_ONLY,
    UNIT_ONLY,
    NO_VALUE_HYPHEN_WITH_UNIT,
    ACCESSIBILITY_LABEL
}
