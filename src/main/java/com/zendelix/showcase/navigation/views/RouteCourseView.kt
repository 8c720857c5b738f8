/*
 * Declares a single call for views that show a route course, given the SDK, Glide requests and a
 * formatter.
 */
package com.zendelix.showcase.navigation.views

import com.zendelix.formatter.Formatter
import com.zendelix.navigation.RouteCourse
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAX

interface RouteCourseView {

    fun apply(oa: OAX, glideRequests: GlideRequests, formatter: Formatter, routeCourse: RouteCourse)
}
