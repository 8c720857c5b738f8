package com.zendelix.format

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The locale is passed on every call, so one instance can serve any locale.
 */
abstract class Format {

    abstract fun format(locale: Locale, value: Double): String

    private open class ValueFormat(internal val valueFormat: String) : Format() {

        /**
         * valueFormat is a java.util.Formatter pattern, e.g. "%,.0f" with Locale.US turns 1234.4
         * into "1,234", and "%02.0f" turns 5.0 into "05".
         */
        override fun format(locale: Locale, value: Double) = String.format(locale, valueFormat, value)

    }

    private class MinutesFormat : ValueFormat("%01d:%02d") {

        override fun format(locale: Locale, value: Double): String {
            // The value is rounded to whole sixtieths first, so 4.999 gives "5:00"; 1.05 gives 1 and
            // 3, shown as "1:03".
            val sixtieths = (value * 60.0).roundToInt()
            val minutes = sixtieths / 60
            val seconds = sixtieths % 60

            return String.format(locale, valueFormat, minutes, seconds)
        }

    }

    private class DynamicDecimalFormat(private val minDigits: Int, private val minDecimalDigits: Int, private val maxDecimalDigits: Int) : Format() {

        override fun format(locale: Locale, value: Double): String {
            // The pattern is rebuilt on every call so the separators follow the given locale.
            // Values 1, 1 and 3 give "#0.0##", which formats 2.5 as "2.5". decimalDegree gives
            // "#00.0", so 7.3 becomes "07.3".
            val formatter = DecimalFormat(
                appendMultiple(appendMultiple(append(appendMultiple("#", "0", minDigits), "."), "0", minDecimalDigits), "#", maxDecimalDigits - minDecimalDigits),
                DecimalFormatSymbols.getInstance(locale)
            )

            return formatter.format(value)
        }

        /**
         * A count of zero or less appends nothing, so a maxDecimalDigits below minDecimalDigits
         * adds no optional digits.
         */
        private fun appendMultiple(origin: String, valueToAppend: String, count: Int): String {
            var result = origin
            for (i in count downTo 1) result = append(result, valueToAppend)

            return result
        }

        private fun append(origin: String, valueToAppend: String): String = origin + valueToAppend

    }

    companion object {

        /**
         * A decimal format with integral values.
         *
         * @return  the format.
         */
        @JvmStatic
        fun integer(): Format = value("%,.0f")

        /**
         * A decimal format with one decimal digit.
         *
         * @return  the format.
         */
        @JvmStatic
        fun oneDecimalDigit(): Format = value("%,.1f")

        /**
         * A decimal format with two decimal digits.
         *
         * @return  the format.
         */
        @JvmStatic
        fun twoDecimalDigits(): Format = value("%,.2f")

        /**
         * A dynamic decimal format.
         *
         * @param minDigits  the min. count of decimal digits.
         * @param maxDigits  the max. count of decimal digits. If this value is higher than `minDigits`, additional decimal digits are shown.
         * @return  the format.
         */
        @JvmStatic
        fun dynamicDecimal(minDigits: Int, maxDigits: Int): Format = DynamicDecimalFormat(1, minDigits, maxDigits)

        /**
         * A degree format with integral values.
         *
         * @return  the format.
         */
        @JvmStatic
        fun integerDegree(): Format = value("%02.0f")

        /**
         * A decimal degree format with two integral digits and one decimal digit.
         *
         * @return  the format.
         */
        @JvmStatic
        fun decimalDegree(): Format = DynamicDecimalFormat(2, 1, 1)

        /**
         * A format showing the integral part and the fractional part in sixtieths, like `1:30` for `1.5`.
         *
         * @return  the format.
         */
        @JvmStatic
        fun minutes(): Format = MinutesFormat()

        private fun value(valueFormat: String): Format = ValueFormat(valueFormat)

    }

}
