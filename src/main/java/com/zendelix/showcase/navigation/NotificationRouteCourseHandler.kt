/*
 * Listens to route changes and shows route guidance in the tracking notification.
 * `onRouteCourseUpdated` rewrites the title, text and large icon of one shared builder and posts
 * it on each update. `onRouteChanged` posts a separately built "navigation ended" notification
 * when a route goes away. Both post under the same notification ID, so each post replaces whatever
 * is shown. When the destination is reached, it also reports the user's membership level to
 * analytics.
 */
package com.zendelix.showcase.navigation

import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.zendelix.formatter.Formatter
import com.zendelix.mountnpass.R
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.navigation.OutputChannel
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.AppAnalytics
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.livedata.UserRepositoryLiveData
import com.zendelix.showcase.framework.ScreenUtils
import com.zendelix.showcase.framework.extensions.flip
import com.zendelix.showcase.framework.extensions.observeOnce
import com.zendelix.showcase.framework.extensions.tint
import com.zendelix.showcase.trackrecorder.TrackRecorderService

class NotificationRouteCourseHandler(applicationContext: Context): RouteCourseManager.Listener {

	/**
	 * Named for and fed an application context by its caller, and `onRouteChanged` only reports
	 * membership when this is an `Application`.
	 */
	private val context = applicationContext
	private val notificationManagerCompat = NotificationManagerCompat.from(context)
	/**
	 * Built once and kept, so the pause action and content intent stay fixed. Only the title, text
	 * and large icon change between updates, and any of them not set again keeps its earlier
	 * value.
	 */
	private val notificationBuilder = NotificationCompat.Builder(
		context,
		context.getString(R.string.notification_channel_tracking_id)
	)
		.setSmallIcon(R.drawable.ic_notification_start)
		.setContentTitle(context.getString(R.string.notification_channel_tracking))
		.setContentIntent(
			PendingIntent.getActivity(
				context, 0,
				IntentFactory.createPageIntent(context, "track_recorder"),
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
			)
		)
		.apply {
			val pauseText = context.getString(R.string.tourplanner_pause)
			addAction(TrackRecorderService.notificationActionFor(context, R.drawable.ic_notification_pause,
				pauseText, TrackRecorderService.Action.PAUSE)
			)
		}

	private val formatter = Formatter.create(context)

	/**
	 * A single stateless observer, so repeated one-time subscriptions share the same instance.
	 */
	private object MembershipObserver : Observer<User> {

		fun reportMembershipLevel(user: User?) {
			// Reports -1 when the user, their membership or its level is null.
			val paid = user?.membership?.level ?: -1
			AppAnalytics.navigationFinished(paid)
		}

		override fun onChanged(user: User?) {
			reportMembershipLevel(user)
		}
	}

	override fun onRouteChanged(oldRoute: GeoJson?, newRoute: GeoJson?, destinationReached: Boolean) {
		// With navigation off, route changes leave the notification untouched.
		if (!NavigationHelper.isNavigationEnabled(context)) return
		// Acts only when a route existed and is now gone, that is, when navigation has ended.
		// Starting or swapping routes does nothing here.
		if (oldRoute != null && newRoute == null) {
			// Membership is reported only for an ended navigation that reached its destination.
			// `observeOnce` takes a single user value and then stops listening.
			if (destinationReached && context is Application) {
				UserRepositoryLiveData.getInstance(context).observeOnce(observer = MembershipObserver)
			}
			// A fresh builder rather than the shared one, so this notification carries proceed and
			// stop actions instead of the pause action.
			val notification = NotificationCompat.Builder(
				context,
				context.getString(R.string.notification_channel_tracking_id)
			)
				.setSmallIcon(R.drawable.ic_notification_start)
				.setContentTitle(if (destinationReached) context.getString(NavigationUtils.ENDED_DESTINATION_REACHED_NAVIGATION_HEAD_RES_ID) else context.getString(
					NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID))
				.setContentText(context.getString(NavigationUtils.ENDED_NAVIGATION_TEXT_RES_ID))
				.setContentIntent(
					PendingIntent.getActivity(
						context, 0,
						IntentFactory.createPageIntent(context, "track_recorder"),
						PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
					)
				)
				.apply {
					val text = context.getString(NavigationUtils.PROCEED_TEXT_RES_ID)
					addAction(TrackRecorderService.notificationActionFor(context, R.drawable.ic_notification_start,
						text, TrackRecorderService.Action.RETRIGGER_START)
					)
				}
				.apply {
					val text = context.getString(NavigationUtils.STOP_TEXT_RES_ID)
					addAction(TrackRecorderService.notificationActionFor(context, R.drawable.ic_notification_stop,
						text, TrackRecorderService.Action.STOP)
					)
				}
				.build()
			// Uses the tracking notification's ID, so this replaces the guidance notification
			// rather than adding a second one.
			notificationManagerCompat.notify(TrackRecorderService.TRACKING_NOTIFICATION_ID, notification)
		}
	}

	override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
		if (!NavigationHelper.isNavigationEnabled(context)) return
		if (routeCourse.onRoute) {
			val upcomingRouteCrossing = routeCourse.nextCrossing(OutputChannel.UI)
			val routeSign = upcomingRouteCrossing?.crossing?.announcement?.sign

			// With no next UI crossing, the title shows the remaining route distance instead. For
			// example, on the last straight stretch it shows the distance left to the end.
			val distanceToRouteCrossing = upcomingRouteCrossing?.distance ?: routeCourse.remainingDistance
			notificationBuilder.setContentTitle(NavigationUtils.formatDistance(formatter, distanceToRouteCrossing))
			// A missing sign gives an empty text, so the previous turn text does not linger.
			notificationBuilder.setContentText(routeSign?.text ?: "")

			val resourceId = NavigationUtils.drawableForSign(routeSign)
			// A resource ID of 0 means there is no drawable for this sign.
			if (resourceId != 0) {
				var icon = BitmapFactory.decodeResource(context.resources, resourceId)
				if (NavigationUtils.shouldFlipSign(routeSign)) {
					icon = icon.flip()
				}
				// Tints the icon white in night mode.
				if (ScreenUtils.isNightMode(context)) {
					icon = icon.tint(ContextCompat.getColor(context, R.color.oa_white))
				}
				notificationBuilder.setLargeIcon(icon)
			} else {
				// The cast picks the `Bitmap` overload of `setLargeIcon`. Clearing the icon here
				// stops the shared builder from keeping the last turn arrow.
				notificationBuilder.setLargeIcon(null as Bitmap?)
			}
		} else {
			// When off route, the title shows the distance back to the route, along with a fixed
			// "not on route" text and icon.
			notificationBuilder.setContentTitle(NavigationUtils.formatDistance(formatter, routeCourse.locationMatch.distanceToRoute))
			notificationBuilder.setContentText(context.getString(R.string.nav_dashboard_notonroute))
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_clear_24dp))
		}

		// Reposts under the fixed ID on every update, replacing the previous notification in
		// place.
		notificationManagerCompat.notify(TrackRecorderService.TRACKING_NOTIFICATION_ID, notificationBuilder.build())
	}

}
