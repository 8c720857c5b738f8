/*
 * Builds a display string from a literal, a string resource or a plural resource by filling named
 * placeholders. One mutable text field holds the working string, and each param method rewrites it
 * and returns the same instance, so calls chain and end with format(). Substitution first renames
 * an indexed "{0}" to the named placeholder, so the first call that substitutes claims every "{0}"
 * and later calls find none left.
 */
package com.zendelix.format

import android.content.Context
import android.content.res.Resources
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes

/**
 * Utility to handle the replacement of placeholders.
 */
class PlaceholderFormatter(
    context: Context,
    result: String = "",
) {

    /**
     * The working string that every builder call mutates; format() returns it unchanged.
     */
    private var text: String
    private val resources: Resources = context.resources

    init {
        text = result
    }

    /**
     * The primary constructor has already set resources and an empty text before this body runs,
     * so getString can resolve the resource here.
     */
    private constructor(context: Context, @StringRes resId: Int) : this(context) {
        text = getString(resId)
    }

    private constructor(
        context: Context,
        @PluralsRes resId: Int,
        count: Int,
    ) : this(context) {
        // The count both picks the plural form and fills that form's "{value}", so a count of 3
        // with "{value} days" gives "3 days".
        text = getQuantityString(resId, count, count.toString())
    }

    fun append(value: String): PlaceholderFormatter {
        text += value
        return this
    }

    /**
     * A space is added only when text is non-empty, so "Speed" with "km/h" gives "Speed (km/h)",
     * while empty text gives "(km/h)".
     */
    fun appendWithBraces(value: String): PlaceholderFormatter {
        return appendSpace()
            .append("(")
            .append(value)
            .append(")")
    }

    fun valueParam(formattedValue: String): PlaceholderFormatter {
        text = applyPlaceholder(text, "{value}", formattedValue)
        return this
    }

    fun valueParam(@StringRes resId: Int): PlaceholderFormatter = valueParam(getString(resId))

    fun unitParam(formattedValue: String): PlaceholderFormatter {
        text = applyPlaceholder(text, "{unit}", formattedValue)
        return this
    }

    fun valueAndUnitParam(formattedValue: String): PlaceholderFormatter {
        text = applyPlaceholder(text, "{value_and_unit}", formattedValue)
        return this
    }

    fun daysParam(formattedValue: String): PlaceholderFormatter {
        text = applyPlaceholder(text, "{value_days}", formattedValue)
        return this
    }

    fun hoursParam(formattedValue: String): PlaceholderFormatter {
        text = applyPlaceholder(text, "{value_hours}", formattedValue)
        return this
    }

    fun minutesParam(formattedValue: String): PlaceholderFormatter {
        text = applyPlaceholder(text, "{value_minutes}", formattedValue)
        return this
    }

    fun secondsParam(formattedValue: String): PlaceholderFormatter {
        text = applyPlaceholder(text, "{value_seconds}", formattedValue)
        return this
    }


    fun firstParam(formattedValue: String): PlaceholderFormatter {
        text = applyPlaceholder(text, "{first}", formattedValue)
        return this
    }

    fun firstParam(@StringRes resId: Int): PlaceholderFormatter = firstParam(getString(resId))

    fun firstParam(
        @PluralsRes resId: Int,
        count: Int,
    ): PlaceholderFormatter = firstParam(getQuantityString(resId, count, count.toString()))

    /**
     * This does not go through applyPlaceholder, so "{0}" is left untouched and only "{1}" and
     * "{second}" receive the value.
     */
    fun secondParam(formattedValue: String): PlaceholderFormatter {
        // The indexed placeholder "{1}" is mapped to the named one first
        text = text.replace("{1}", "{second}")
            .replace("{second}", formattedValue)
        return this
    }

    fun secondParam(@StringRes resId: Int): PlaceholderFormatter = secondParam(getString(resId))

    fun secondParam(
        @PluralsRes resId: Int,
        count: Int,
    ): PlaceholderFormatter = secondParam(getQuantityString(resId, count, count.toString()))

    /**
     * Every literal occurrence is renamed, which lets a later param method fill a placeholder that
     * it would not otherwise match.
     */
    fun applyPlaceholderMapping(originPlaceholder: String, actualPlaceholder: String): PlaceholderFormatter {
        text = text.replace(originPlaceholder, actualPlaceholder)
        return this
    }

    fun compassDirectionParam(formattedValue: String): PlaceholderFormatter {
        text = applyPlaceholder(text, "{compass_direction}", formattedValue)
        return this
    }

    fun format(): String = text

    /**
     * Returns this in both branches, so it can sit inside a chain.
     */
    private fun appendSpace() = if (text.isNotEmpty()) append(" ") else this

    private fun getString(@StringRes resId: Int): String {
        return resources.getString(resId)
    }

    private fun getQuantityString(
        @PluralsRes resId: Int,
        count: Int,
        value: String,
    ): String {
        val quantityString = resources.getQuantityString(resId, count)
        // Only "{0}" and "{value}" are filled here; any other placeholders in the plural text are
        // left for later param calls.
        return applyPlaceholder(quantityString, "{value}", value)
    }

    /**
     * Every occurrence is replaced, so "{0} of {value}" filled for "{value}" with "5" gives "5 of
     * 5". Placeholder text inside formattedValue stays as it is, because it is inserted after the
     * matching is done.
     */
    private fun applyPlaceholder(
        origin: String,
        placeholder: String,
        formattedValue: String,
    ): String {
        // The indexed placeholder "{0}" is treated as the given named placeholder
        return origin.replace("{0}", placeholder)
            .replace(placeholder, formattedValue)
    }

    /**
     * The two from overloads differ only in whether a count is passed, and the count picks the
     * plural constructor.
     */
    companion object {
        @JvmStatic
        fun empty(
            context: Context,
        ): PlaceholderFormatter = PlaceholderFormatter(context)

        @JvmStatic
        fun from(
            context: Context,
            @StringRes resId: Int,
        ): PlaceholderFormatter = PlaceholderFormatter(context, resId)

        @JvmStatic
        fun from(
            context: Context,
            @PluralsRes resId: Int,
            count: Int,
        ): PlaceholderFormatter =
            PlaceholderFormatter(
                context,
                resId,
                count,
            )
    }
}
