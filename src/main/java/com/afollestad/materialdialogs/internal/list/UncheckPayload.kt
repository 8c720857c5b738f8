/*
 * A member-less singleton whose only meaning is its own identity.
 */
package com.afollestad.materialdialogs.internal.list

internal object UncheckPayload
