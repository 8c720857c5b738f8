/*
 * A follow or unfollow button shown only for baskets the current user does not own. bind lets the
 * OOI call back its matching handle overload, and only handle(Basket) does work: it reads
 * ownership and starred state from RepositoryManager to choose the label and the click action. A
 * click checks that STAR or UNSTAR is available for that basket and then forwards it to the
 * listener.
 */
package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zendelix.formatter.Formatter;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.content.verbose.VerboseAction;
import com.zendelix.showcase.content.verbose.VerboseActionListener;
import com.zendelix.showcase.framework.views.StandardButton;

public class StarContentButtonView extends StandardButton implements OoiDetailedAction, VerboseListenerAware {

    /**
     * Null until setListener is called; clicks are ignored until then.
     */
    private VerboseActionListener listener;

    public StarContentButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hidden from construction; only a basket the user does not own makes it visible.
        setVisibility(GONE);
    }

    @Override
    public void setListener(VerboseActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void bind(OAX oaxToTabBarActivity, GlideRequests glideRequest, Formatter formatter, OoiDetailed ooiDetailed) {
        // The label and action are chosen from the starred state at bind time. This view does not
        // refresh them on its own, so a new bind is needed after the state changes.
        ooiDetailed.apply(this);
    }

    /**
     * This handler and every other one except Basket is empty, so those types leave the button
     * GONE.
     */
    @Override
    public void handle(Region region) {
    }

    @Override
    public void handle(Tour tour) {
    }

    @Override
    public void handle(Track track) {
    }

    @Override
    public void handle(Poi poi) {
    }

    @Override
    public void handle(Facility facility) {
    }

    @Override
    public void handle(Literature literature) {
    }

    @Override
    public void handle(Image image) {

    }

    @Override
    public void handle(Event event) {
    }

    @Override
    public void handle(Guide guide) {
    }

    @Override
    public void handle(User user) {

    }

    @Override
    public void handle(Organization organization) {
    }

    @Override
    public void handle(Basket basket) {
        // Don't show for own content
        RepositoryManager repositoryManager = RepositoryManager.instance(getContext());
        // An owned basket leaves the visibility unchanged, which is GONE if no earlier bind showed
        // it.
        if( !repositoryManager.utils().isOwnedContent(basket)) {
            setVisibility(VISIBLE);

            // Example: if the basket id is in the starred set, the button reads unfollow and a
            // click unstars; otherwise it reads follow and a click stars.
            boolean starred = repositoryManager.getStarredBaskets().hasId(basket.getId());
            if (starred) {
                setText(R.string.unfollow);
                // setOnClickListener replaces any previous listener, so a click acts on the basket
                // from the latest bind.
                setOnClickListener(v -> unstar(basket, v));
            } else {
                setText(R.string.follow);
                setOnClickListener(v -> star(basket, v));
            }
        }
    }

    private void unstar(Basket basket, View v) {
        // Availability is checked at click time, not at bind, so the result reflects the state
        // when the user taps.
        if (listener != null && VerboseAction.UNSTAR.isAvailable(getContext(), basket)) {
            listener.onAction(VerboseAction.UNSTAR);
        }
    }

    private void star(Basket basket, View v) {
        if (listener != null && VerboseAction.STAR.isAvailable(getContext(), basket)) {
            listener.onAction(VerboseAction.STAR);
        }
    }

    @Override
    public void handle(Gastronomy gastronomy) {
    }

    @Override
    public void handle(Hut hut) {
    }

    @Override
    public void handle(SkiResort skiResort) {
    }

    @Override
    public void handle(AvalancheReport avalancheReport) {
    }

    @Override
    public void handle(CustomPage customPage) {
    }

    @Override
    public void handle(Document document) {
    }

    @Override
    public void handle(LandingPage landingPage) {
    }

    @Override
    public void handle(Story story) {
    }

    @Override
    public void handle(Task task) {
    }

    @Override
    public void handle(Offer offer) {
    }

    @Override
    public void handle(AccessibilityReport accessibilityReport) {

    }

    @Override
    public void handle(Comment comment) {

    }

    @Override
    public void handle(KnowledgePage knowledgePage) {
    }

    @Override
    public void handle(Lodging lodging) {
    }

    @Override
    public void handle(Condition condition) {
    }

}
