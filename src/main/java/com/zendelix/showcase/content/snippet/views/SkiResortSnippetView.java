/*
 * Binds a ski resort snippet into an open-state block, a snowfall line and a lifts line. The open
 * state chooses between a percentage gauge with text and a colored label for closed or unknown
 * resorts. Snowfall and lifts fall back to zero snowfall and a not-available text when their data
 * is missing. Each handle call adds three to the inherited usedLines counter, whatever data was
 * present.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zendelix.mountnpass.R;
import com.zendelix.sdk.objects.ooi.LiftsInfo;
import com.zendelix.sdk.objects.ooi.SnowInfo;
import com.zendelix.sdk.objects.ooi.snippet.SkiResortSnippet;
import com.zendelix.showcase.framework.views.PercentageView;

public class SkiResortSnippetView extends SnippetCardView
{
	private PercentageView percentageView;
	private TextView percentageText;

	private TextView closedLabel;
	private TextView snowfallText;
	private TextView liftsText;

	SkiResortSnippetView( @NonNull ConstraintLayout container )
	{
		super( container );

		percentageView = container.findViewById( R.id.percentage_view );
		percentageText = container.findViewById( R.id.text_percentage );

		closedLabel = container.findViewById( R.id.label_closed );
		snowfallText = container.findViewById( R.id.text_snowfall );
		liftsText = container.findViewById( R.id.text_lifts );
	}

	@Override
	public void handle( @NonNull SkiResortSnippet skiResortSnippet )
	{
		super.handle( skiResortSnippet );

		// INVISIBLE rather than GONE keeps the space of the hidden views, so the label and the
		// gauge can swap places without moving the layout around them.
		switch( skiResortSnippet.getOpenState() ) {
			case OPENED:
			case PARTLY_OPENED:
				closedLabel.setVisibility( View.INVISIBLE );
				percentageView.setVisibility( View.VISIBLE );
				percentageText.setVisibility( View.VISIBLE );
				// The same open percent goes to the gauge and, through metricsFormatter, into the
				// snippet_open_percent text, so the two always agree.
				percentageView.setPercentage( skiResortSnippet.getOpenPercent() );
				percentageText.setText( newFormatBuilder( R.string.snippet_open_percent )
					.valueParam( metricsFormatter.value( skiResortSnippet.getOpenPercent() ).format() )
					.format() );
				break;

			// An unknown state shows the not-available abbreviation in primary text color on light
			// gray. CLOSED below uses white text on the closed background color.
			case UNKNOWN:
				closedLabel.setVisibility( View.VISIBLE );
				percentageView.setVisibility( View.INVISIBLE );
				percentageText.setVisibility( View.INVISIBLE );
				closedLabel.setText( R.string.abbreviation_not_available );
				closedLabel.setTextColor( ContextCompat.getColor( closedLabel.getContext(), android.R.color.primary_text_light ) );
				closedLabel.setBackgroundColor( ContextCompat.getColor( closedLabel.getContext(), R.color.oa_light_gray ) );
				break;

			case CLOSED:
				closedLabel.setVisibility( View.VISIBLE );
				percentageView.setVisibility( View.INVISIBLE );
				percentageText.setVisibility( View.INVISIBLE );
				closedLabel.setText( R.string.openTime_closed );
				closedLabel.setTextColor( ContextCompat.getColor( closedLabel.getContext(), R.color.oa_white ) );
				closedLabel.setBackgroundColor( ContextCompat.getColor( closedLabel.getContext(), R.color.background_color_closed ) );
		}

		SnowInfo snowInfo = skiResortSnippet.getSnowInfo();

		// Null snow info and non-positive totals both render as snowfall(0), so the line always
		// has text.
		if( snowInfo != null && snowInfo.getSnowfallTotalTop() > 0 ) {
			snowfallText.setText( elevationFormatter.snowfall( snowInfo.getSnowfallTotalTop() ) );
		} else {
			snowfallText.setText( elevationFormatter.snowfall( 0 ) );
		}

		LiftsInfo liftsInfo = skiResortSnippet.getLiftsInfo();

		// For example, 4 open of 10 total fills the rate_first_second template with the localized
		// 4 and 10. A total of 0 or missing lifts info shows the not-available abbreviation, even
		// when some lifts are open.
		if( liftsInfo != null && liftsInfo.getTotal() > 0 ) {
			liftsText.setText( newFormatBuilder( R.string.rate_first_second )
				.firstParam( getLocalizedText( liftsInfo.getOpen() ) )
				.secondParam( getLocalizedText( liftsInfo.getTotal() ) )
				.format() );
		} else {
			liftsText.setText( R.string.abbreviation_not_available );
		}

		// Added unconditionally, because this view hides none of its three rows: open state,
		// snowfall and lifts.
		usedLines += 3;
	}
}
