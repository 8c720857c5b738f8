/*
 * Opens a popup menu over the detail page for whatever detailed object it visits, taking the menu
 * resource for that object from VerboseMenuUtils. As an OoiDetailedAction visitor it receives the
 * object through a type-specific handle overload, and every overload passes it to the same show
 * routine. The menu therefore differs per object only through the resource and the item
 * preparation done in VerboseMenuUtils. Items that map to a VerboseAction are prepared for the
 * object before the menu appears, and a tap on one runs that action on the detail page.
 */
package com.zendelix.showcase.content.verbose;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.showcase.framework.VerboseMenuUtils;
import com.zendelix.showcase.modules.DetailPageFragment;

/**
 * Shows the "more" menu of the detail page: the verbose menu of the object's type with the items
 * its actions allow, each running its action.
 */
public class MoreMenuVisitor implements OoiDetailedAction {

    /**
     * The page supplies the popup's anchor view and context, and is the host handed to each action
     * that runs.
     */
    private final DetailPageFragment detailPage;

    public MoreMenuVisitor(DetailPageFragment detailPage) {
        this.detailPage = detailPage;
    }

    /**
     * The page's view is the anchor; before the view exists or after it is destroyed, getView
     * returns null and no menu is shown at all.
     */
    private void show(OoiDetailed ooi) {
        View anchor = detailPage.getView();
        if (anchor == null) {
            return;
        }
        // The popup is built anew on each call with the page's context, so no menu state carries
        // over between openings.
        PopupMenu popup = new PopupMenu(detailPage.requireContext(), anchor);
        popup.inflate(VerboseMenuUtils.getVerboseMenuResForOoiDetailed(detailPage.requireContext(), ooi));
        // Only items whose ids resolve to a VerboseAction are prepared; any other item in the
        // resource keeps the state it was inflated with.
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (VerboseAction.fromMenuId(item.getItemId()) != null) {
                VerboseMenuUtils.prepareMenuItem(detailPage.requireContext(), item, ooi);
            }
        }
        // Resolves the tapped id again and runs the action with a null third argument; ids without
        // an action return false, so the click counts as unhandled.
        popup.setOnMenuItemClickListener(item -> {
            VerboseAction action = VerboseAction.fromMenuId(item.getItemId());
            if (action != null) {
                action.performAction(detailPage, ooi, null);
            }
            return action != null;
        });
        popup.show();
    }

    /**
     * All overloads here do the same thing: they let the concrete type reach this class through
     * the visitor, and a type gets a different menu only through the resource chosen for it.
     */
    @Override
    public void handle(Tour ooi) {
        show(ooi);
    }

    @Override
    public void handle(Track ooi) {
        show(ooi);
    }

    @Override
    public void handle(Poi ooi) {
        show(ooi);
    }

    @Override
    public void handle(Gastronomy ooi) {
        show(ooi);
    }

    @Override
    public void handle(Region ooi) {
        show(ooi);
    }

    @Override
    public void handle(AvalancheReport ooi) {
        show(ooi);
    }

    @Override
    public void handle(AccessibilityReport ooi) {
        show(ooi);
    }

    @Override
    public void handle(Comment ooi) {
        show(ooi);
    }

    @Override
    public void handle(Condition ooi) {
        show(ooi);
    }

    @Override
    public void handle(Event ooi) {
        show(ooi);
    }

    @Override
    public void handle(Lodging ooi) {
        show(ooi);
    }

    @Override
    public void handle(Offer ooi) {
        show(ooi);
    }

    @Override
    public void handle(Story ooi) {
        show(ooi);
    }

    @Override
    public void handle(SkiResort ooi) {
        show(ooi);
    }

    @Override
    public void handle(Literature ooi) {
        show(ooi);
    }

    @Override
    public void handle(Basket ooi) {
        show(ooi);
    }

    @Override
    public void handle(Hut ooi) {
        show(ooi);
    }

    @Override
    public void handle(User ooi) {
        show(ooi);
    }

    @Override
    public void handle(Organization ooi) {
        show(ooi);
    }

    @Override
    public void handle(Facility ooi) {
        show(ooi);
    }

    @Override
    public void handle(Task ooi) {
        show(ooi);
    }

    @Override
    public void handle(Image ooi) {
        show(ooi);
    }

    @Override
    public void handle(Document ooi) {
        show(ooi);
    }

    @Override
    public void handle(Guide ooi) {
        show(ooi);
    }

    @Override
    public void handle(CustomPage ooi) {
        show(ooi);
    }

    @Override
    public void handle(LandingPage ooi) {
        show(ooi);
    }

    @Override
    public void handle(KnowledgePage ooi) {
        show(ooi);
    }
}
