package com.zendelix.showcase.content.verbose.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.Target;
import com.zendelix.formatter.Formatter;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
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
import com.zendelix.showcase.content.verbose.VerboseActionListener;
import com.zendelix.showcase.framework.animation.Transitions;

/**
 * Shows the logo image of an organization. Every other item type leaves the view hidden, as
 * initView sets it.
 */
public class OoiLogoImageView extends ConstraintLayout implements OoiDetailedAction, VerboseListenerAware {

    private GlideRequests requests;
    private ImageView imageView;
    private boolean loaded;

    public OoiLogoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_logo_image, this);
        imageView = findViewById(R.id.ooi_logo_image_image);
        // Hidden until a logo loads, so items without a logo take no space.
        setVisibility(GONE);
        loaded = false;
    }

    @Override
    public void setListener(VerboseActionListener listener) {
    }

    @Override
    public void bind(OAX oaxToTabBarActivity, GlideRequests requestManager, Formatter formatter, OoiDetailed ooiDetailed) {
        // Stored before apply(), because handle(Organization) passes it on to loadLogo.
        this.requests = requestManager;
        // Dispatches to the handle overload for the concrete type; only the Organization overload
        // does anything.
        ooiDetailed.apply(this);
    }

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
        // Without a primary image there is no logo, and the view stays hidden.
        String logoImageId = (organization.getPrimaryImage() != null) ? organization.getPrimaryImage().getId() : null;
        if (logoImageId != null) {
            loadLogo(requests, null, null, organization.getType(), logoImageId, organization.getPoint());
        }
    }

    @Override
    public void handle(Basket basket) {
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
    public void loadLogo(GlideRequests requests, String ooiSnippetId, String previewImageId, OoiType type, String logoImageId, ApiLocation point) {

        // Only the first organization logo is loaded. The flag is only reset in initView, so later
        // calls on the same view return here.
        if (type != OoiType.ORGANIZATION || loaded) {
            return;
        }

        loaded = true;
        setVisibility(VISIBLE);


        // The transition name is derived from the logo image id, so a transition can match this
        // view to the same image elsewhere.
        ViewCompat.setTransitionName(imageView, Transitions.createTransitionName(null, logoImageId));

        // The image is requested at the preview width with its aspect kept and with alpha, so
        // transparent logos stay transparent.
        int size = getContext().getResources().getDimensionPixelSize(R.dimen.user_image_preview_size);
        // SIZE_ORIGINAL keeps Glide from downscaling the fetched image to the view. ARGB_8888
        // keeps the alpha channel, and low priority lets other images load first.
        requests.load(OAImage.builder(logoImageId).alpha(true).maintainAspectWidth(size).build())
                .priority(Priority.LOW)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);


    }

    @Override
    public void handle(AvalancheReport avalancheReport) {
    }

    @Override
    public void handle(CustomPage customPage) {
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
