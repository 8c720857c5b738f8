/*
 * Binds an organization snippet: a region title, a stats row of published tours and active
 * authors, and a teaser. handle sets each view's visibility, and setMaxLines later reads those
 * visibilities to shrink the teaser. setMaxLines therefore must run after handle for the same
 * snippet to get the right count. Community rating is switched off for organizations.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.format.PlaceholderFormatter;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;

public class OrganizationSnippetView extends SnippetCardView
{

	private TextView regionText;
	private TextView statsToursText;
	private TextView statsSeparatorText;
	private TextView statsAuthorsText;
	private TextView teaserText;

	OrganizationSnippetView( @NonNull ConstraintLayout container )
	{
		super( container );

		regionText = container.findViewById( R.id.text_region );
		statsToursText = container.findViewById( R.id.text_stats_tours );
		statsSeparatorText = container.findViewById( R.id.text_stats_separator );
		statsAuthorsText = container.findViewById( R.id.text_stats_authors );
		teaserText = container.findViewById( R.id.text_teaser );
	}

	@Override
	public void handle( @NonNull OrganizationSnippet organizationSnippet )
	{
		super.handle( organizationSnippet );

		// A missing region and a region without a title both hide the line; an empty title still
		// counts as present and is shown.
		if( organizationSnippet.getPrimaryRegion() == null || organizationSnippet.getPrimaryRegion().getTitle() == null ) {
			regionText.setVisibility( View.GONE );
		} else {
			regionText.setVisibility( View.VISIBLE );
			regionText.setText( organizationSnippet.getPrimaryRegion().getTitle() );
		}
		// Missing stats count as zero for both numbers, which hides both stats texts below.
		final int publishedToursCount = organizationSnippet.getStats() != null
			? organizationSnippet.getStats().getPublishedToursCount()
			: 0;
		final int activeAuthorsCount = organizationSnippet.getStats() != null
			? organizationSnippet.getStats().getActiveAuthorsCount()
			: 0;

		if( publishedToursCount > 0 ) {
			statsToursText.setVisibility( View.VISIBLE );
			// The plurals resource lets Android pick the quantity form that matches the count.
			statsToursText.setText( PlaceholderFormatter.from( context, R.plurals.tour_quantity, publishedToursCount ).format() );
		} else {
			statsToursText.setVisibility( View.GONE );
		}

		if( activeAuthorsCount > 0 ) {
			statsAuthorsText.setVisibility( View.VISIBLE );
			statsAuthorsText.setText( PlaceholderFormatter.from( context, R.plurals.author_quantity, activeAuthorsCount ).format() );
		} else {
			statsAuthorsText.setVisibility( View.GONE );
		}

		// The separator appears only between two visible stats; for example, 5 tours and 0 authors
		// shows the tours text alone with no separator.
		if( statsToursText.getVisibility() == View.VISIBLE && statsAuthorsText.getVisibility() == View.VISIBLE ) {
			statsSeparatorText.setVisibility( View.VISIBLE );
		} else {
			statsSeparatorText.setVisibility( View.GONE );
		}
		setTextIfPresent( teaserText, organizationSnippet.getTeaserText() );
	}

	@Override
	protected void setMaxLines( int maxLines )
	{
		// When the region line and at least one stat are both shown, the teaser gives up one line.
		// For example, maxLines 3 with region and tours visible gives the teaser 2 lines, while a
		// visible region without stats keeps 3.
		if( (statsToursText.getVisibility() == View.VISIBLE || statsAuthorsText.getVisibility() == View.VISIBLE) &&
			regionText.getVisibility() == View.VISIBLE ) {
			--maxLines;
		}

		teaserText.setMaxLines( maxLines );
	}

	@Override
	protected boolean hasCommunityRating( OoiSnippet snippet )
	{
		return false;
	}
}
