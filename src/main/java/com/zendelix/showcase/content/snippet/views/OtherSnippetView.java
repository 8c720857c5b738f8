/*
 * Binds snippets of the generic other kind, with two layouts in one card. Regular snippets show a
 * teaser text, while buddy beacon snippets hide it and show a state label plus two metric columns.
 * handle first fills the category/region row and keeps the snippet in otherSnippet when it is a
 * real OtherSnippet, then picks the layout. bindBuddyBeacon writes speed, battery, UTM position,
 * altitude, distance to the last known device location and sending state. setMaxLines later reads
 * otherSnippet, so it reflects whichever snippet was bound last.
 */
package com.zendelix.showcase.content.snippet.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zendelix.formatter.Formatter;
import com.zendelix.localization.CoordinateType;
import com.zendelix.framework.LastKnownLocations;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.objects.buddybeacon.BuddyBeaconMessage;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.showcase.CrashlyticsAccess;
import com.zendelix.showcase.buddybeacon.BuddyBeaconSettings;
import com.zendelix.showcase.buddybeacon.Staleness;
import com.zendelix.showcase.content.verbose.views.PropertyView;
import com.zendelix.showcase.framework.util.LocationConverter;

import java.util.concurrent.TimeUnit;

public class OtherSnippetView extends SnippetCardView
{
	/**
	 * Taken from the container in the constructor and used for strings, colors and drawables
	 * throughout.
	 */
	private Context context;
	private TextView firstSubText;
	private ImageView proBadge;
	private TextView subTextSeparator;
	private TextView secondSubText;
	private TextView contentText;
	/**
	 * Created once per card from the context; supplies the speed, percent, coordinate, altitude,
	 * length and time formatters used by the buddy beacon binding.
	 */
	private Formatter formatter;

	private PropertyView stateLabel;
	private LinearLayout firstMetricsColumn;
	private LinearLayout secondMetricsColumn;
	private TextView firstMetricsTopText;
	private TextView firstMetricsBottomText;
	private TextView secondMetricsTopText;
	private TextView secondMetricsBottomText;

	/**
	 * Set by handle only for OtherSnippet instances of type OTHER and reset to null otherwise, so
	 * setMaxLines never works on a snippet from an earlier bind.
	 */
	private OtherSnippet otherSnippet;

	OtherSnippetView( @NonNull ConstraintLayout container )
	{
		super( container );

		context = container.getContext();

		formatter = Formatter.create( context );

		firstSubText = container.findViewById( R.id.other_snippet_sub_text_first );
		proBadge = container.findViewById( R.id.snippet_pro_badge );
		subTextSeparator = container.findViewById( R.id.other_snippet_sub_text_separator );
		secondSubText = container.findViewById( R.id.other_snippet_sub_text_second );
		contentText = container.findViewById( R.id.other_snippet_content_text );

		stateLabel = container.findViewById( R.id.other_snippet_state_label );
		firstMetricsColumn = container.findViewById( R.id.other_snippet_content_first_metrics_column );
		secondMetricsColumn = container.findViewById( R.id.other_snippet_content_second_metrics_column );
		firstMetricsTopText = container.findViewById( R.id.other_snippet_content_first_metrics_column_top );
		firstMetricsBottomText = container.findViewById( R.id.other_snippet_content_first_metrics_column_bottom );
		secondMetricsTopText = container.findViewById( R.id.other_snippet_content_second_metrics_column_top );
		secondMetricsBottomText = container.findViewById( R.id.other_snippet_content_second_metrics_column_bottom );
	}

	@Override
	public void handle( @NonNull OoiSnippet ooiSnippet )
	{
		super.handle( ooiSnippet );

		setCategoryAndRegion( firstSubText, subTextSeparator, secondSubText, ooiSnippet );

		// The cast needs both checks: the type must be OTHER and the object must really be an
		// OtherSnippet. Any other input clears the teaser text with null.
		if( ooiSnippet.getType() == OoiType.OTHER && (ooiSnippet instanceof OtherSnippet) ) {
			otherSnippet = (OtherSnippet) ooiSnippet;
			setTextIfPresent( contentText, otherSnippet.getTeaserText() );
		} else {
			otherSnippet = null;
			contentText.setText( null );
		}

		// Category and region each count as absent when null, untitled or empty. Only when both
		// are absent is the whole sub text row hidden, overriding what setCategoryAndRegion chose.
		if( (ooiSnippet.getCategory() == null || ooiSnippet.getCategory().getTitle() == null || ooiSnippet.getCategory().getTitle().isEmpty()) &&
			(ooiSnippet.getPrimaryRegion() == null || ooiSnippet.getPrimaryRegion().getTitle() == null || ooiSnippet.getPrimaryRegion().getTitle().isEmpty()) ) {
			firstSubText.setVisibility( View.GONE );
			subTextSeparator.setVisibility( View.GONE );
			secondSubText.setVisibility( View.GONE );
		}

		// Buddy beacon data switches to the metrics layout. bindBuddyBeacon runs before
		// showBuddyBeaconContent and can make the first sub text visible again with a UTM
		// position, even if the row was hidden above.
		if( LocationConverter.isOfDataType( ooiSnippet, OtherSnippetData.Type.BUDDY_BEACON ) ) {
			CrashlyticsAccess.logBuddyBeaconMessage( "snippet visible" );
			bindBuddyBeacon( (BuddyBeaconSnippetData) ((OtherSnippet) ooiSnippet).getData() );

			showBuddyBeaconContent();
		} else {
			showRegularContent();
		}
	}

	/**
	 * Restores the teaser layout and also hides the pro badge, because in this class only the
	 * buddy beacon binding makes it visible.
	 */
	private void showRegularContent()
	{
		contentText.setVisibility( View.VISIBLE );

		stateLabel.setVisibility( View.GONE );
		firstMetricsColumn.setVisibility( View.GONE );
		secondMetricsColumn.setVisibility( View.GONE );

		proBadge.setVisibility( View.GONE );
	}

	/**
	 * Leaves the pro badge alone, since bindBuddyBeacon has already set it before this call.
	 */
	private void showBuddyBeaconContent()
	{
		contentText.setVisibility( View.GONE );

		stateLabel.setVisibility( View.VISIBLE );
		firstMetricsColumn.setVisibility( View.VISIBLE );
		secondMetricsColumn.setVisibility( View.VISIBLE );
	}

	private void bindBuddyBeacon( @Nullable BuddyBeaconSnippetData buddyBeaconSnippetData )
	{
		// A missing data object and a data object without a message are handled the same way:
		// every metric shows "-", and the state label and pro badge are not touched here.
		BuddyBeaconMessage message = buddyBeaconSnippetData != null ? buddyBeaconSnippetData.getBuddyBeacon().getMessage() : null;

		if( message == null ) {
			firstMetricsTopText.setText( "-" );
			firstMetricsBottomText.setText( "-" );

			secondMetricsTopText.setText( "-" );
			secondMetricsBottomText.setText( "-" );
		} else {
			firstMetricsTopText.setCompoundDrawablesWithIntrinsicBounds( context.getDrawable( R.drawable.ic_speedometer_16dp ), null, null, null );

			// A null speed and a zero speed both show "-"; only a positive value is formatted, as
			// meters per second.
			if( message.getSpeed() != null && message.getSpeed() > 0 ) {
				firstMetricsTopText.setText( formatter.getSpeedFormatter().metersPerSecond( message.getSpeed() ).format() );
			} else {
				firstMetricsTopText.setText( "-" );
			}

			if( message.getBatteryPercent() != null && message.getBatteryPercent() > 0 ) {
				Integer batteryPercent = message.getBatteryPercent();
				firstMetricsBottomText.setText( formatter.getPercentFormatter().value( batteryPercent ).format() );

				Drawable drawable = context.getDrawable( R.drawable.ic_battery_empty_16dp );

				// The battery icon is full above 75, half from 26 to 75 and keeps the empty icon
				// from 1 to 25. For example, 80 shows full, 50 half and 20 empty, while zero or
				// missing goes to the else branch with "-".
				if( batteryPercent > 75 ) {
					drawable = context.getDrawable( R.drawable.ic_battery_full_16dp );
				} else if( batteryPercent > 25 ) {
					drawable = context.getDrawable( R.drawable.ic_battery_half_full_16dp );
				}
				firstMetricsBottomText.setCompoundDrawablesWithIntrinsicBounds( drawable, null, null, null );
			} else {
				firstMetricsBottomText.setText( "-" );
				firstMetricsBottomText.setCompoundDrawablesWithIntrinsicBounds( context.getDrawable( R.drawable.ic_battery_empty_16dp ), null, null, null );
			}

			// A valid point replaces the first sub text with a UTM coordinate and fills altitude
			// and distance. A missing or invalid point shows "-" in all three.
			if( message.getPoint() != null && message.getPoint().isValid() ) {
				firstSubText.setText( formatter.getCoordinateFormatter().type( CoordinateType.UTM ).fromLatLng( message.getPoint().getLatitude(), message.getPoint().getLongitude() ).format() );
				firstSubText.setVisibility( View.VISIBLE );

				secondMetricsTopText.setCompoundDrawablesWithIntrinsicBounds( context.getDrawable( R.drawable.ic_snippet_stats_altitude_16dp ), null, null, null );

				if( message.getPoint().hasAltitude() ) {
					secondMetricsTopText.setText( formatter.getAltitudeFormatter().fromMeters( message.getPoint().getAltitude() ) );
				} else {
					secondMetricsTopText.setCompoundDrawablesWithIntrinsicBounds( context.getDrawable( R.drawable.ic_snippet_stats_altitude_16dp ), null, null, null );
					secondMetricsTopText.setText( "-" );
				}

				secondMetricsBottomText.setCompoundDrawablesWithIntrinsicBounds( context.getDrawable( R.drawable.ic_arrow_left_right_16dp ), null, null, null );

				// Distance runs from the point to the device's last known location, which is first
				// converted to the API location type. Without a known location the distance shows
				// "-".
				Location currentLocation = LastKnownLocations.getLastKnownLocation( context );
				if( currentLocation != null ) {
					double distance = message.getPoint().distanceTo( LocationConverter.toApiLocation( currentLocation ) );
					secondMetricsBottomText.setText( formatter.getLengthFormatter().fromMeters( distance ) );
				} else {
					secondMetricsBottomText.setText( "-" );
				}
			} else {
				firstSubText.setText( "-" );
				secondMetricsTopText.setText( "-" );
				secondMetricsBottomText.setText( "-" );
			}

			// message is non-null here, which required buddyBeaconSnippetData to be non-null. A
			// paused beacon shows the paused text on a gray label instead of the sending state.
			boolean buddyBeaconPaused = new BuddyBeaconSettings( context ).isPaused( buddyBeaconSnippetData.getBuddyBeacon().getId() );
			if( !buddyBeaconPaused ) {
				Long minutesSinceLastSend = null;
				if( message.getSecondsAgo() != null ) {
					minutesSinceLastSend = TimeUnit.SECONDS.toMinutes( message.getSecondsAgo() );
				}

				// The no-location-sent text stays when secondsAgo is missing. An age of zero
				// minutes uses formatDuration() with no argument, ages of at least one day are
				// shown in whole days, and all other ages in minutes.
				String buddyBeaconSendingState = context.getString( R.string.buddybeacon_watch_no_location_sent );
				if( minutesSinceLastSend != null ) {
					if( minutesSinceLastSend > 0 ) {
						// For example, 100000 seconds truncates to 1 day, so this branch runs and
						// 143200 seconds gives 1 day. 129600 seconds (36 hours) becomes 172800 and
						// gives 2 days.
						if( TimeUnit.SECONDS.toDays( message.getSecondsAgo() ) > 0 ) {
							// adding half a day rounds to the nearest whole day
							buddyBeaconSendingState = formatter.getTimeFormatter().fromDays( TimeUnit.SECONDS.toDays( message.getSecondsAgo() + TimeUnit.HOURS.toSeconds( 12 ) ) ).formatDuration( false );
						} else {
							buddyBeaconSendingState = formatter.getTimeFormatter().fromMinutes( (double) minutesSinceLastSend ).formatDuration( false );
						}
					} else {
						buddyBeaconSendingState = formatter.getTimeFormatter().fromMinutes( (double) minutesSinceLastSend ).formatDuration();
					}
				}

				// -1 is passed to Staleness when either the age or the expected next send time is
				// missing, so the label color uses the real age only when both are present.
				int secondsSinceLastSend = -1;
				if( message.getSecondsAgo() != null && message.getExpectNextDateTime() != null ) {
					secondsSinceLastSend = message.getSecondsAgo().intValue();
				}

				stateLabel.update(
					buddyBeaconSendingState,
					ContextCompat.getColor( context, Staleness.getStalenessColorResId( secondsSinceLastSend ).getColorResId() ),
					ContextCompat.getColor( context, R.color.oa_white ) );
			} else {
				stateLabel.update(
					context.getString( R.string.buddybeacon_watch_paused ),
					ContextCompat.getColor( context, R.color.oa_gray_27 ),
					ContextCompat.getColor( context, R.color.oa_white ) );
			}

			// PRO_PLUS is checked first and sets its own icon; PRO only makes the badge visible
			// and sets no drawable here. A message without a buddy leaves the badge as it was.
			if( message.getBuddy() != null ) {
				if( message.getBuddy().hasLabel( Label.PRO_PLUS ) ) {
					proBadge.setVisibility( View.VISIBLE );
					proBadge.setImageDrawable( ContextCompat.getDrawable( context, R.drawable.ic_proplus ) );
				} else if( message.getBuddy().hasLabel( Label.PRO ) ) {
					proBadge.setVisibility( View.VISIBLE );
				} else {
					proBadge.setVisibility( View.GONE );
				}
			}
		}
	}

	/**
	 * For LOCATION data one line is added to the maxLines argument when the title fits on one line.
	 */
	@Override
	protected void setMaxLines( int maxLines )
	{
		// location snippets get one more content line when the title fits on a single line
		if( otherSnippet != null && otherSnippet.getData() != null && otherSnippet.getData().getType() == OtherSnippetData.Type.LOCATION ) {
			// With a one-line title the content gets maxLines + 1 lines at 1.23 line spacing, so 3
			// becomes 4. With more title lines this branch leaves contentText unchanged.
			if( titleView.getLineCount() == 1 ) {
				contentText.setMaxLines( maxLines + 1 );
				contentText.setLineSpacing( 0, 1.23f );
			}
		} else {
			contentText.setMaxLines( maxLines );
		}
	}
}
