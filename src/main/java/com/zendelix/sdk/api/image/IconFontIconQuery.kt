package com.zendelix.sdk.api.image

/** An icon of the icon font, as a PNG in a colour (ARGB) for a screen density ("xhdpi", ...). */
class IconFontIconQuery private constructor(val name: String, val color: Int?, val densityString: String?) {

    class Builder {
        private var name = ""
        private var color: Int? = null
        private var densityString: String? = null
        fun name(name: String): Builder = apply { this.name = name }
        fun color(color: Int): Builder = apply { this.color = color }
        fun densityString(densityString: String?): Builder = apply { this.densityString = densityString }
        fun build(): IconFontIconQuery = IconFontIconQuery(name, color, densityString)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
