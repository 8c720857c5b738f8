/*
 * Binds an offer snippet: shared card binding, category/region row, an optional booking-until line
 * built from the offer end, then the price. It also overrides the community rating check so that
 * offers report none.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.mountnpass.R;
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

public class OfferSnippetView extends SnippetCardView
{

	private TextView categoryText;
	private TextView separatorText;
	private TextView regionText;
	private TextView offerEndText;
	private TextView priceText;

	OfferSnippetView( @NonNull ConstraintLayout container )
	{
		super( container );

		categoryText = container.findViewById( R.id.text_category );
		separatorText = container.findViewById( R.id.text_separator );
		regionText = container.findViewById( R.id.text_region );
		offerEndText = container.findViewById( R.id.text_offer_end );
		priceText = container.findViewById( R.id.text_price );
	}

	@Override
	public void handle( @NonNull OfferSnippet offerSnippet )
	{
		super.handle( offerSnippet );

		setCategoryAndRegion( categoryText, separatorText, regionText, offerSnippet );

		// A missing offer end hides the line and leaves usedLines unchanged.
		if( offerSnippet.getOfferEnd() != null ) {
			offerEndText.setVisibility( View.VISIBLE );
			// The offer end arrives as a formatted string; dateFormatter parses it with
			// fromFormattedString and renders it again with formatWithFlags before it fills the
			// snippet_booking_until template.
			offerEndText.setText( newFormatBuilder(R.string.snippet_booking_until )
				.valueParam( dateFormatter.fromFormattedString( offerSnippet.getOfferEnd() ).formatWithFlags() )
				.format() );
			usedLines++;
		} else {
			offerEndText.setVisibility( View.GONE );
		}
		setPrice( priceText, offerSnippet.getPriceInfo() );
	}

	/**
	 * Returns false for every offer snippet, whatever its data.
	 */
	@Override
	protected boolean hasCommunityRating( OoiSnippet snippet )
	{
		return false;
	}
}
