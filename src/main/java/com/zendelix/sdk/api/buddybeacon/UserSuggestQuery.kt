/*
 * Holds the text and the result count that BuddyBeaconApi.suggestUsers sends as q and count; the
 * builder starts with empty text and a count of 10.
 */
package com.zendelix.sdk.api.buddybeacon

/** Users whose name starts with the given text. */
class UserSuggestQuery private constructor(val query: String, val count: Int) {

    class Builder {
        private var query = ""
        private var count = 10
        fun query(query: String): Builder = apply { this.query = query }
        fun count(count: Int): Builder = apply { this.count = count }
        fun build(): UserSuggestQuery = UserSuggestQuery(query, count)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
