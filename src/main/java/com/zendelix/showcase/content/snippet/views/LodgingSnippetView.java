/*
 * Binds a lodging snippet: after the shared card binding it fills the category/region row, shows a
 * star line only when a star category exists, and finally sets the price. The views are looked up
 * once and reused across handle calls, so visibility is set in both branches to replace what a
 * previously bound snippet left.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.format.Format;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.objects.ooi.StarCategory;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;

import java.util.Locale;

public class LodgingSnippetView extends SnippetCardView
{
	private TextView categoryText;
	private TextView separatorText;
	private TextView regionText;
	private TextView starCategoryText;
	private TextView priceText;

	LodgingSnippetView( @NonNull ConstraintLayout container )
	{
		super( container );

		categoryText = container.findViewById( R.id.text_category );
		separatorText = container.findViewById( R.id.text_separator );
		regionText = container.findViewById( R.id.text_region );
		starCategoryText = container.findViewById( R.id.text_star_category );
		priceText = container.findViewById( R.id.text_price );
	}

	@Override
	public void handle( @NonNull LodgingSnippet lodgingSnippet )
	{
		super.handle( lodgingSnippet );

		setCategoryAndRegion( categoryText, separatorText, regionText, lodgingSnippet );

		// A null star category hides the line. Otherwise the stars value is passed through
		// Format.dynamicDecimal(0, 1) with the device's default locale before it is placed in the
		// snippet_star_lodging template.
		StarCategory starCategory = lodgingSnippet.getStarCategory();

		if( starCategory != null ) {
			starCategoryText.setVisibility( View.VISIBLE );
			starCategoryText.setText( newFormatBuilder(R.string.snippet_star_lodging )
				.valueParam(
					Format.dynamicDecimal( 0, 1 ).format( Locale.getDefault(), starCategory.stars() ) )
				.format() );
			// The star line counts toward usedLines only when it is actually shown.
			usedLines++;
		} else {
			starCategoryText.setVisibility( View.GONE );
		}
		setPrice( priceText, lodgingSnippet.getPriceInfo() );
	}
}
