package com.zendelix.showcase.map.style

import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.showcase.framework.ColorParser
import java.io.IOException

object MapStyleHelper {

    /**
     * Converts a color string to its "dark" style counterpart,
     * or returns null if the color string cannot be parsed.
     */
    private fun convertToDarkStyleColor(colorString: String): String? {
        val colorInt = ColorParser.parse(colorString) ?: return null
        return ColorParser.toHexString(ColorParser.toRgbColor(colorInt))
    }


    /**
     * Convert a "light" map style to a "dark" version by converting all color values
     * into the "dark" variant.
     */
    @JvmStatic
    fun convertToDarkStyle(style: ObjectNode): ObjectNode {
        try {
            // Colors are found by scanning the serialized text rather than walking the tree, so
            // any string value shaped like "#rgb" or "#rrggbb" is converted, whatever field it is
            // in.
            val styleString = ObjectMappers.getSharedMapper().writeValueAsString(style)
            val styleCharacters = StringBuilder(styleString)

            // The bound follows the edited text, which grows as short colors are expanded
            var i = 0
            while (i < styleCharacters.length) {
                val c = i + 1

                // Looks for color strings by looking for the leading '"#'
                if (c < styleCharacters.length
                    && styleCharacters[i] == '"'
                    && styleCharacters[c] == '#'
                ) {
                    // A closing quote at i + 5 marks three hex digits. In "\"#fff\"", i is the
                    // opening quote and i + 5 is the closing one.
                    if (i + 5 < styleCharacters.length && styleCharacters[i + 5] == '"') {
                        // Short form with three hex digits
                        var colorString = styleCharacters.substring(c, i + 5)
                        colorString = "#" + colorString.substring(1).map { "$it$it" }.joinToString("")
                        val darkColorString = convertToDarkStyleColor(colorString)
                        if (darkColorString != null) {
                            // A color that cannot be parsed is left unchanged.
                            styleCharacters.replace(c, i + 5, darkColorString)
                        }
                    } else if (i + 8 < styleCharacters.length && styleCharacters[i + 8] == '"') {
                        // Form with six hex digits
                        val colorString = styleCharacters.substring(c, i + 8)
                        val darkColorString = convertToDarkStyleColor(colorString)
                        if (darkColorString != null) {
                            styleCharacters.replace(c, i + 8, darkColorString)
                        }
                    }
                }
                // Advances one character, so every position is tested as an opening quote.
                i = c
            }

            val json = styleCharacters.toString()

            val objectNode = ObjectMappers.getSharedMapper().readTree(json)
            // If the edited text does not parse to an object, or serialization throws, the input
            // style is returned unchanged.
            return if (objectNode is ObjectNode) {
                objectNode
            } else {
                style
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return style
    }

}
