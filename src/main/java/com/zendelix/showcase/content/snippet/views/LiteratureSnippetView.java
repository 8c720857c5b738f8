/*
 * Binds a literature snippet onto a card: after the shared card binding it may mark the title as
 * premium, fills the category/region row, shows or hides the ISBN line and sets the price. The
 * view references are looked up once in the constructor and reused on every handle call, so the
 * layout must contain all five ids.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zendelix.mountnpass.R;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;

public class LiteratureSnippetView extends SnippetCardView
{
	private TextView categoryText;
	private TextView separatorText;
	private TextView regionText;
	private TextView isbnText;
	private TextView priceText;

	LiteratureSnippetView( @NonNull ConstraintLayout container )
	{
		super( container );

		categoryText = container.findViewById( R.id.text_category );
		separatorText = container.findViewById( R.id.text_separator );
		regionText = container.findViewById( R.id.text_region );
		isbnText = container.findViewById( R.id.text_ISBN );
		priceText = container.findViewById( R.id.text_price );
	}

	@Override
	public void handle( @NonNull LiteratureSnippet literatureSnippet )
	{
		super.handle( literatureSnippet );

		// Only the premium label changes the title here; without it no title call is made by this
		// view.
		if( literatureSnippet.hasLabel( Label.PREMIUM ) ) {
			setTitleAutoSized( context, context.getString( R.string.premium ), ContextCompat.getColor( context, R.color.oa_premium_gold ), ContextCompat.getColor( context, R.color.oa_black ) );
		}
		setCategoryAndRegion( categoryText, separatorText, regionText, literatureSnippet );

		// A null ISBN hides the view with GONE, so the row takes no space; an empty string still
		// counts as present and shows the line.
		if( literatureSnippet.getIsbn() != null ) {
			isbnText.setVisibility( View.VISIBLE );
			isbnText.setText( newFormatBuilder(R.string.snippet_isbn )
				.valueParam( literatureSnippet.getIsbn() )
				.format() );
			// The ISBN line counts toward usedLines only when it is actually shown.
			usedLines++;
		} else {
			isbnText.setVisibility( View.GONE );
		}
		setPrice( priceText, literatureSnippet.getPriceInfo() );
	}

}
