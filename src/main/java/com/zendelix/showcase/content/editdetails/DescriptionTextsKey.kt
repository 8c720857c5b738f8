package com.zendelix.showcase.content.editdetails

/** The description texts an edit sub-screen reports back, one key per text of the object. */
enum class DescriptionTextsKey {
    SHORT, LONG, DIRECTIONS, ADDITIONAL_INFO, STARTING_POINT, DESTINATION, TERMS, TIP, SAFETY_GUIDELINES, EQUIPMENT
}
