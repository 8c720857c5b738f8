/*
 * Describes the actions a detail page can offer for one detailed content item and carries them
 * out. fromMenuId maps options-menu ids to constants, isAvailable decides per item and context
 * whether an action is shown, and performAction runs it against a DetailPageFragment, mostly by
 * opening modules, dialogs, intents or repository requests. Conversions come in pairs: the
 * REQUEST_ constant shows a confirmation dialog tagged with its own name, and the constant without
 * the prefix does the work. REQUEST_DOWNLOAD instead checks the pro flag and then shows a dialog
 * or calls DOWNLOAD directly. Gated actions go through UserBarrier callbacks that hand a Boolean
 * to private result methods, which continue or show login or a knowledge page. Repository writes
 * run async with listeners that hold the page weakly and then request a sync of the affected
 * repository type.
 */
package com.zendelix.showcase.content.verbose;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.zendelix.framework.utils.DisplayUtils;
import com.zendelix.framework.utils.NetworkUtils;
import com.zendelix.framework.utils.StringUtils;
import com.zendelix.format.PlaceholderFormatter;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.community.AuthorsContentQuery;
import com.zendelix.sdk.api.community.BasketsContentQuery;
import com.zendelix.sdk.api.community.ConditionsContentQuery;
import com.zendelix.sdk.api.community.HutsContentQuery;
import com.zendelix.sdk.api.community.LodgingsContentQuery;
import com.zendelix.sdk.api.community.PoisContentQuery;
import com.zendelix.sdk.api.community.ToursContentQuery;
import com.zendelix.sdk.api.contents.related.RelatedQuery;
import com.zendelix.sdk.api.sync.BasketsRepository;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.ConnectivityUtils;
import com.zendelix.sdk.utils.UrlUtils;
import com.zendelix.showcase.AppAnalytics;
import com.zendelix.showcase.AppState;
import com.zendelix.showcase.GPXDialogFragment;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.PDFDialogFragment;
import com.zendelix.showcase.barrier.UserBarrier;
import com.zendelix.showcase.livedata.OfflineMapsLiveData;
import com.zendelix.showcase.livedata.UserRepositoryLiveData;
import com.zendelix.showcase.billing.PurchaseSettings;
import com.zendelix.showcase.content.DiscoverPageIntents;
import com.zendelix.showcase.content.gallery.ImageAtIndexFactory;
import com.zendelix.showcase.content.gallery.ImageGalleryFactory;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.content.verbose.modules.AllDatesModuleFragment;
import com.zendelix.showcase.content.verbose.modules.ConditionCurrentRisksModuleFragment;
import com.zendelix.showcase.content.verbose.modules.ConditionCurrentWeatherModuleFragment;
import com.zendelix.showcase.content.verbose.modules.ContactModuleFragment;
import com.zendelix.showcase.content.verbose.modules.CurrentInformationModuleFragment;
import com.zendelix.showcase.content.verbose.modules.LiteratureModuleFragment;
import com.zendelix.showcase.content.verbose.modules.OoiDetailedDetailsModuleFragment;
import com.zendelix.showcase.content.verbose.modules.OoiGettingThereModuleFragment;
import com.zendelix.showcase.content.verbose.modules.RoadbookModuleFragment;
import com.zendelix.showcase.content.verbose.modules.SignpostDetailsModuleFragment;
import com.zendelix.showcase.content.verbose.modules.SkiResortCurrentInformationModuleFragment;
import com.zendelix.showcase.content.verbose.modules.SkipassesModuleFragment;
import com.zendelix.showcase.content.verbose.modules.StatisticsModuleFragment;
import com.zendelix.showcase.content.verbose.views.elevationprofile.ExtendedElevationProfileFragment;
import com.zendelix.showcase.framework.Logger;
import com.zendelix.showcase.framework.MenuFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.navigation.AppNavigationUtils;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.map.geojson.MapFeatureFactory;
import com.zendelix.showcase.modules.AuthorFragmentFactory;
import com.zendelix.showcase.modules.DetailPageFragment;
import com.zendelix.showcase.modules.WebViewModuleFragment;
import com.zendelix.showcase.modules.EditCommentModuleFragment;
import com.zendelix.showcase.modules.EditConditionModuleFragment;
import com.zendelix.showcase.modules.EditTaskModuleFragment;
import com.zendelix.showcase.modules.Flight3DModuleFragment;
import com.zendelix.showcase.modules.MapListModuleFragment;
import com.zendelix.showcase.modules.OoiCommentsAndTasksModuleFragment;
import com.zendelix.showcase.modules.SectionFactory;
import com.zendelix.showcase.modules.EditTourModuleFragment;
import com.zendelix.showcase.modules.TrackRecorderFragment;
import com.zendelix.showcase.navigation.NavigationHelper;
import com.zendelix.showcase.offline.OfflineMapUtils;
import com.zendelix.showcase.offline.SaveOfflineService;
import com.zendelix.showcase.trackrecorder.TrackingCoordinator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

/**
 * A generic action that can be applied to any verbose content.
 */
public enum VerboseAction {

    /**
     * Shown for published or owned items of most types; performing it asks for a logged-in user
     * and then opens the bookmark dialog, or the login screen otherwise.
     */
    BOOKMARK,

    /**
     * Only acts on organizations, dialing the contact's cell phone; isAvailable has no rule for
     * it, so it returns true for any item.
     */
    CALL_CELL_PHONE,

    CALL_PHONE,


    /**
     * Only asks for confirmation; the conversion itself is CONVERT_PLAN_TO_ROUTE, which removes
     * the plan label and opens the tour editor.
     */
    REQUEST_CONVERT_PLAN_TO_ROUTE,

    CONVERT_PLAN_TO_ROUTE,


    /**
     * Only asks for confirmation; CONVERT_TRACK_TO_ROUTE imports the track as a tour and opens the
     * editor.
     */
    REQUEST_CONVERT_TRACK_TO_ROUTE,

    CONVERT_TRACK_TO_ROUTE,

    /**
     * Starts the offline save service with media, then opens the downloads screen at once.
     */
    DOWNLOAD,

    /**
     * Same as DOWNLOAD, but the service is told not to save media.
     */
    DOWNLOAD_WITHOUT_IMAGES,

    EMAIL,

    EXPORT_GPX,

    EXTENDED_ELEVATION_PROFILE,

    FLIGHT_3D,

    /**
     * Shares its performAction branch with NEW_QUESTION; reviewOrQuestionResult tells the two
     * apart by comparing this to NEW_REVIEW.
     */
    NEW_REVIEW,

    NEW_QUESTION,

    NEW_CONDITION,

    NEW_INSPECTION,

    NEW_TASK,

    OPEN_ACCESS_TOURS,

    OPEN_ACCESSIBILITY_REPORT,

    OPEN_ALL_DATES,

    OPEN_AUTHOR,

    OPEN_AUTHORS,

    OPEN_BOOKING,

    OPEN_REVIEWS,

    OPEN_QUESTIONS,

    OPEN_CONDITIONS,

    OPEN_ORGANIZATION_CONDITIONS,

    OPEN_CONTACT,

    OPEN_SKI_RESORT_CURRENT_INFORMATION,

    OPEN_CURRENT_RISKS,

    OPEN_CURRENT_WEATHER,

    OPEN_DESCRIPTION,

    OPEN_DETAILS,

    OPEN_FACILITY_DOCUMENTS,

    OPEN_GALLERY,

    OPEN_GETTING_THERE_MODULE,

    OPEN_GETTING_THERE_DIALOG,

    OPEN_HOMEPAGE,

    OPEN_HUTS,

    OPEN_ORGANIZATION_LISTS,

    OPEN_LITERATURE,

    OPEN_LODGINGS,

    OPEN_MAP,

    OPEN_OOIS,

    OPEN_POIS,

    OPEN_CURRENT_INFORMATION,

    OPEN_REST_STOPS,

    OPEN_RISK_DESCRIPTION,

    OPEN_ROADBOOK,

    OPEN_SHOP_URL,

    OPEN_SIGNPOST_DETAILS,

    OPEN_SKI_LODGINGS,

    OPEN_SKI_RESORT_REST_STOPS,

    OPEN_SKIPASSES,

    OPEN_SOCIAL_PROFILE_FACEBOOK,

    OPEN_SOCIAL_PROFILE_GOOGLE,

    OPEN_SOCIAL_PROFILE_INSTAGRAM,

    OPEN_SOCIAL_PROFILE_LINKED_IN,

    OPEN_SOCIAL_PROFILE_TWITTER,

    OPEN_SOCIAL_PROFILE_XING,

    OPEN_SOCIAL_PROFILE_YOUTUBE,

    OPEN_SOURCE,

    OPEN_STAGES,

    OPEN_PART_OF_STAGES,

    OPEN_STATISTICS,

    OPEN_TASKS,

    OPEN_TECHNIQUE_DESCRIPTION,

    OPEN_TOUR_PLANNER,


    OPEN_TOUR_RECOMMENDATIONS,

    OPEN_ORGANIZATION_TOURS,

    OPEN_TRANSIT_TOURS,

    OPEN_WEBSITE,

    PLAN_A_ROUTE,

    PRINT_OR_SEND_PDF,

    REMOVE_DOWNLOAD,

    /**
     * Entry point for saving offline: checks the pro flag, then either asks about removal, asks
     * about images, or runs DOWNLOAD directly (see downloadResult).
     */
    REQUEST_DOWNLOAD,

    SEND_QR_CODE,


    SET_PUBLIC,

    SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE,

    SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER,

    /**
     * Lets the item itself pick the more-menu handling by applying a MoreMenuVisitor.
     */
    SHOW_MORE_MENU,


    STAR,

    START_NAVIGATION,


    /**
     * Adds the item to the MY_MAP basket or removes it, depending on whether it is already there;
     * needs the pro flag.
     */
    TOGGLE_ON_MY_MAP,


    UNSTAR,

    USE_AS_TEMPLATE,

    ;

    /**
     * Fragment tag used when OPEN_GETTING_THERE_DIALOG shows the getting-there dialog.
     */
    public static final String TAG_GETTING_THERE_DIALOG = "verbose_action_getting_there_dialog";

    /**
     * Maps an options-menu item id to its action, or null for any id not listed. Items that need a
     * confirmation or a check first map to the gate-first constants: the download item gives
     * REQUEST_DOWNLOAD rather than DOWNLOAD, and the plan-a-route item gives
     * OPEN_GETTING_THERE_DIALOG rather than PLAN_A_ROUTE.
     */
    @Nullable
    public static VerboseAction fromMenuId(int menuId) {
        switch (menuId) {
            case R.id.ooi_menu_bookmark:
                return BOOKMARK;
            case R.id.ooi_menu_convert_track_to_route:
                return REQUEST_CONVERT_TRACK_TO_ROUTE;
            case R.id.ooi_menu_convert_plan_to_route:
                return REQUEST_CONVERT_PLAN_TO_ROUTE;
            case R.id.ooi_menu_download:
                return REQUEST_DOWNLOAD;
            case R.id.ooi_menu_export_gpx:
                return EXPORT_GPX;
            case R.id.ooi_menu_plan_a_route:
                return OPEN_GETTING_THERE_DIALOG;
            case R.id.ooi_menu_start_navigation:
                return START_NAVIGATION;
            case R.id.ooi_menu_use_as_template:
                return USE_AS_TEMPLATE;
            case R.id.ooi_menu_start_3D_flight:
                return FLIGHT_3D;
            case R.id.ooi_menu_rate:
                return NEW_REVIEW;
            case R.id.ooi_create_question:
                return NEW_QUESTION;
            case R.id.ooi_menu_condition:
                return NEW_CONDITION;
            case R.id.ooi_menu_new_inspection:
                return NEW_INSPECTION;
            case R.id.ooi_menu_new_task:
                return NEW_TASK;
            // Any other id, including ids of unrelated menus, yields null rather than a default
            // action.
            default:
                return null;
        }
    }

    // Generic actions
    // --------------------------------------------------------------------------------------------------

    public static void openUrl(@NonNull ModuleFragment module, @NonNull String url) {
        // When no intent can be built for the url, it is opened inside the app through the
        // fragment navigator instead.
        Intent intent = IntentFactory.createUrlIntent(module.getContext(), url);
        if (intent != null) {
            module.startActivity(intent);
        } else {
            module.getFragmentNavigator().navigateTo(WebViewModuleFragment.webPage(url, null), null);
        }
    }

    // Headless actions
    // --------------------------------------------------------------------------------------------------

    @Nullable
    private static ResultListener<Boolean> createStarListener(@NonNull DetailPageFragment detailPage, @NonNull OoiDetailed ooi) {
        // Without a context the page is not attached; null is returned and the STAR and UNSTAR
        // cases hand that null to async as is.
        if (detailPage.getContext() == null) {
            return null;
        }
        // Only the application context is captured, so a pending request does not keep the page's
        // activity reachable.
        Context applicationContext = detailPage.getContext().getApplicationContext();
        // The page is held weakly; if it is gone when the result arrives, only the sync request is
        // made.
        WeakReference<DetailPageFragment> detailPageRef = new WeakReference<>(detailPage);
        return result -> VerboseAction.refreshAfterStar(detailPageRef, ooi, applicationContext, result);
    }

    /**
     * Runs when a star or unstar request completes. A false result does nothing. On true, the page
     * is refreshed with the ooi captured when the listener was built, if the page still exists,
     * and a sync of starred baskets is requested in either case.
     */
    private static void refreshAfterStar(WeakReference<DetailPageFragment> detailPageRef, @NonNull OoiDetailed ooi, @NonNull Context context, Boolean result) {
        if (result) {
            DetailPageFragment fragment = detailPageRef.get();
            if (fragment != null) {
                fragment.updateOoi(ooi);
            }
            RepositoryManager.instance(context).requestSync(Repository.Type.STARRED_BASKETS);
        }
    }

    /**
     * Listener for SET_PUBLIC; same null and capture rules as createStarListener.
     */
    @Nullable
    private static ResultListener<Tour> createTourSyncListener(@NonNull DetailPageFragment detailPage) {
        if (detailPage.getContext() == null) {
            return null;
        }
        Context applicationContext = detailPage.getContext().getApplicationContext();
        WeakReference<DetailPageFragment> detailPageRef = new WeakReference<>(detailPage);
        return tour -> VerboseAction.syncToursAfterEdit(detailPageRef, applicationContext, tour);
    }

    /**
     * After the tour update completes, closes the top fragment twice on the page's navigator if
     * the page still exists, and requests a tours sync whether or not it does. The updated tour
     * itself is not read here.
     */
    private static void syncToursAfterEdit(WeakReference<DetailPageFragment> detailPageRef, @NonNull Context context, Tour updatedTour) {
        DetailPageFragment fragment = detailPageRef.get();
        if (fragment != null) {
            fragment.getFragmentNavigator().closeFragment();
            fragment.getFragmentNavigator().closeFragment();
        }
        RepositoryManager.instance(context).requestSync(Repository.Type.TOURS);
    }

    /**
     * Same capture rules as createStarListener. origin is passed on to EditTourModuleFragment unchanged.
     */
    @Nullable
    private static ResultListener<Tour> createTourListener(@NonNull DetailPageFragment detailPage, EditTourModuleFragment.Origin origin) {
        if (detailPage.getContext() == null) {
            return null;
        }
        Context applicationContext = detailPage.getContext().getApplicationContext();
        WeakReference<DetailPageFragment> detailPageRef = new WeakReference<>(detailPage);
        return tour -> VerboseAction.openTourPage(detailPageRef, origin, applicationContext, tour);
    }

    /**
     * On a finished conversion, opens the tour editor for the returned tour's id with the given
     * origin if the page still exists; the tours sync is requested in both cases.
     */
    private static void openTourPage(WeakReference<DetailPageFragment> detailPageRef, EditTourModuleFragment.Origin origin, @NonNull Context context, Tour tour) {
        DetailPageFragment fragment = detailPageRef.get();
        if (fragment != null) {
            ModuleFragment module = EditTourModuleFragment.newInstance(tour.getId(), origin);
            fragment.getFragmentNavigator().navigateTo(module, null);
        }
        RepositoryManager.instance(context).requestSync(Repository.Type.TOURS);
    }

    // --------------------------------------------------------------------------------------------------


    /**
     * Whether this action should be displayed.
     */
    @SuppressWarnings("ConstantConditions")
    public boolean isAvailable(@NonNull Context context, @NonNull OoiDetailed ooi) {
        // Each case returns the visibility rule of one or more constants. Any constant without a
        // case reaches the final return true and is shown for every item, for example NEW_REVIEW,
        // NEW_QUESTION, OPEN_TASKS, OPEN_MAP, OPEN_HOMEPAGE and EMAIL; for some of these,
        // performAction checks the item type itself and otherwise does nothing.
        switch (this) {
            case REQUEST_DOWNLOAD:
            case DOWNLOAD:
            case DOWNLOAD_WITHOUT_IMAGES:
                // The user is the live data's current value; null means nobody is logged in,
                // leaving only the destination-app and upgrade conditions.
                User user = UserRepositoryLiveData.Companion.getInstance((Application) context.getApplicationContext()).getValue();
                // An item already downloaded qualifies on that alone, so the action stays
                // reachable. Otherwise offline must be enabled, the item published or owned and
                // not unsynced, its type one of nine, and the app a destination app, offering pro
                // upgrades, or used by a pro member. Example: a published POI in a non-destination
                // app without upgrades and with nobody logged in is hidden.
                return OfflineMapsLiveData.isOoiDownloaded(context, ooi.getId()) ||
                        (context.getResources().getBoolean(R.bool.offline__enabled) && (isPublished(ooi) || isOwnedContent(context, ooi)) //
                                && !RepositoryManager.instance(context).utils().isUnsyncedContent(ooi) //
                                && (ooi.getType() == OoiType.TOUR || ooi.getType() == OoiType.TRACK || ooi.getType() == OoiType.POI //
                                || ooi.getType() == OoiType.EVENT || ooi.getType() == OoiType.LODGING || ooi.getType() == OoiType.HUT //
                                || ooi.getType() == OoiType.SKIRESORT || ooi.getType() == OoiType.OFFER || ooi.getType() == OoiType.FACILITY) //
                                && (context.getResources().getBoolean(R.bool.destination_app__enabled) || PurchaseSettings.proAccountUpgradesAvailable(context) //
                                || user != null && user.getMembership() != null && user.getMembership().isProUser()));
            // Evaluates the same expression as the three download cases, so removal is shown under
            // exactly the same conditions.
            case REMOVE_DOWNLOAD:
                user = UserRepositoryLiveData.Companion.getInstance((Application) context.getApplicationContext()).getValue();
                return OfflineMapsLiveData.isOoiDownloaded(context, ooi.getId()) ||
                        (context.getResources().getBoolean(R.bool.offline__enabled) && (isPublished(ooi) || isOwnedContent(context, ooi)) //
                                && !RepositoryManager.instance(context).utils().isUnsyncedContent(ooi) //
                                && (ooi.getType() == OoiType.TOUR || ooi.getType() == OoiType.TRACK || ooi.getType() == OoiType.POI //
                                || ooi.getType() == OoiType.EVENT || ooi.getType() == OoiType.LODGING || ooi.getType() == OoiType.HUT //
                                || ooi.getType() == OoiType.SKIRESORT || ooi.getType() == OoiType.OFFER || ooi.getType() == OoiType.FACILITY) //
                                && (context.getResources().getBoolean(R.bool.destination_app__enabled) || PurchaseSettings.proAccountUpgradesAvailable(context) //
                                || user != null && user.getMembership() != null && user.getMembership().isProUser()));
            // Needs the 3D flag, a tour, ski resort or track with premium access, and one of:
            // destination app, pro upgrades on offer, or a business level above 1.
            case FLIGHT_3D:
                return context.getResources().getBoolean(R.bool.flight_3d__enabled)
                        && (ooi.getType() == OoiType.TOUR || ooi.getType() == OoiType.SKIRESORT || ooi.getType() == OoiType.TRACK)
                        && hasUserAccess(ooi)
                        && (context.getResources().getBoolean(R.bool.destination_app__enabled) || PurchaseSettings.proAccountUpgradesAvailable(context) || hasHigherBusinessLevel(context));
            // Seven types are excluded; any other type qualifies when published or owned by the
            // user.
            case BOOKMARK:
                return ooi.getType() != OoiType.IMAGE && ooi.getType() != OoiType.USER && ooi.getType() != OoiType.ORGANIZATION //
                        && ooi.getType() != OoiType.LANDING_PAGE && ooi.getType() != OoiType.CUSTOM_PAGE //
                        && ooi.getType() != OoiType.KNOWLEDGE_PAGE && ooi.getType() != OoiType.COMMENT //
                        && (isPublished(ooi) || isOwnedContent(context, ooi));
            // These three show the action only when the matching list of tour ids has at least one
            // entry; performAction fills its map list from the same list.
            case OPEN_TOUR_RECOMMENDATIONS:
                return !OoiDetailedUtils.getTourRecommendations(ooi).isEmpty();
            case OPEN_ACCESS_TOURS:
                return !OoiDetailedUtils.getAccessTours(ooi).isEmpty();
            case OPEN_TRANSIT_TOURS:
                return !OoiDetailedUtils.getTransitTours(ooi).isEmpty();
            case OPEN_ROADBOOK:
                return RoadbookModuleFragment.canHandle(ooi);
            // The booking link is a pair whose first element is the URL; a null pair, a null URL
            // or an empty URL hides the action, which lets performAction read first without
            // checks.
            case OPEN_BOOKING:
                Pair<String, String> urlAndProvider = OoiDetailedUtils.getBookingLink(ooi);
                return urlAndProvider != null && urlAndProvider.first != null && !urlAndProvider.first.isEmpty();
            case OPEN_DETAILS:
                return OoiDetailedDetailsModuleFragment.canHandle(ooi);
            case OPEN_GETTING_THERE_MODULE:
                return OoiGettingThereModuleFragment.canHandle(ooi);
            case OPEN_CURRENT_RISKS:
                return ConditionCurrentRisksModuleFragment.canHandle(ooi);
            case OPEN_CURRENT_WEATHER:
                return ConditionCurrentWeatherModuleFragment.canHandle(ooi);
            // Checks the raw images field first so OoiDetailedUtils is only asked for the image
            // list when it is set.
            case OPEN_GALLERY:
                return ooi.getImages() != null && !OoiDetailedUtils.getImages(ooi).isEmpty();
            // Shown when either the short or the long text holds text; a missing texts object
            // hides it.
            case OPEN_DESCRIPTION:
                return ooi.getTexts() != null &&
                        (StringUtils.hasText(ooi.getTexts().getShort()) || StringUtils.hasText(ooi.getTexts().getLong()));
            // Organization-only actions query content by the organization's id in performAction,
            // so they make no sense for other types.
            case OPEN_HUTS:
                return ooi.getType() == OoiType.ORGANIZATION;
            case OPEN_ORGANIZATION_LISTS:
                return ooi.getType() == OoiType.ORGANIZATION;
            case OPEN_LITERATURE:
                return LiteratureModuleFragment.canHandle(ooi);
            case OPEN_ALL_DATES:
                return AllDatesModuleFragment.canHandle(ooi);
            case OPEN_LODGINGS:
                return ooi.getType() == OoiType.ORGANIZATION;
            // Questions and reviews are listed only for published items.
            case OPEN_QUESTIONS:
                return isPublished(ooi);
            case OPEN_REVIEWS:
                return isPublished(ooi);
            case OPEN_STATISTICS:
                return StatisticsModuleFragment.canHandle(ooi);
            // Shown when community info exists and reports at least one condition.
            case OPEN_CONDITIONS:
                return ooi.getCommunityInfo() != null && ooi.getCommunityInfo().getConditionCount() > 0;
            case OPEN_AUTHORS:
                return ooi.getType() == OoiType.ORGANIZATION;
            case OPEN_SIGNPOST_DETAILS:
                return SignpostDetailsModuleFragment.canHandle(ooi);
            // The type check runs first and && short-circuits, so the cast to Facility is reached
            // only for facilities.
            case OPEN_FACILITY_DOCUMENTS:
                return ooi.getType() == OoiType.FACILITY && !((Facility) ooi).getDocuments().isEmpty();

            // Five content types qualify; login is judged from the current user value, see
            // isUserLoggedIn.
            case NEW_CONDITION:
                // Only logged in users can upload conditions
                return (ooi.getType() == OoiType.TOUR //
                        || ooi.getType() == OoiType.TRACK //
                        || ooi.getType() == OoiType.POI //
                        || ooi.getType() == OoiType.HUT //
                        || ooi.getType() == OoiType.SKIRESORT //
                ) //
                        && isUserLoggedIn(context);
            // Tasks and inspections share one rule: the DMS flag on and a facility item.
            case NEW_TASK:
            case NEW_INSPECTION:
                return context.getResources().getBoolean(R.bool.dms__enabled) //
                        && ooi.getType() == OoiType.FACILITY;
            // STAR and UNSTAR both return true for any basket; this method does not decide which
            // of the two applies.
            case STAR:
                return ooi.getType() == OoiType.BASKET;
            case UNSTAR:
                return ooi.getType() == OoiType.BASKET;

            // A null app state hides navigation, as does a blocked navigation state, a disabled
            // navigation feature, a type other than tour or track, or missing premium access.
            case START_NAVIGATION:
                AppState appState = OAApplication.getAppState(context);
                return NavigationHelper.isNavigationEnabled(context)
                        && (ooi.getType() == OoiType.TOUR || ooi.getType() == OoiType.TRACK)
                        && hasUserAccess(ooi)
                        && appState != null && !appState.isNavigationBlocked();

            case USE_AS_TEMPLATE:
                return context.getResources().getBoolean(R.bool.track_recorder__enabled) //
                        && (ooi.getType() == OoiType.TRACK || ooi.getType() == OoiType.TOUR);

            // For tours the way-type info must be present; for any other type the conditional
            // yields null and the test fails. performAction casts to Tour without checking,
            // relying on this rule.
            case EXTENDED_ELEVATION_PROFILE:
                return (ooi.getType() == OoiType.TOUR ? ((Tour) ooi).getWayTypeInfo() : null) != null;

            // Both constants need a tour labelled PLAN with premium access; CONVERT_PLAN_TO_ROUTE
            // removes that label.
            case CONVERT_PLAN_TO_ROUTE:
            case REQUEST_CONVERT_PLAN_TO_ROUTE:
                return ooi.getType() == OoiType.TOUR
                        && ((Tour) ooi).hasLabel(Label.PLAN)
                        && hasUserAccess(ooi);

            // Any track qualifies; no access or publication check is made.
            case CONVERT_TRACK_TO_ROUTE:
            case REQUEST_CONVERT_TRACK_TO_ROUTE:
                return ooi.getType() == OoiType.TRACK;

            // Offered for any tour, whatever its current workflow state.
            case SET_PUBLIC:
                return ooi.getType() == OoiType.TOUR;

            // Only published items may be put on the user's map.
            case TOGGLE_ON_MY_MAP:
                return isPublished(ooi);

            // Both need the item's point; PLAN_A_ROUTE passes it straight to the route intent.
            case PLAN_A_ROUTE:
            case OPEN_GETTING_THERE_DIALOG:
                return ooi.getPoint() != null;

            // A tour or track with premium access that is already synced and is published or owned
            // by the user.
            case EXPORT_GPX:
                return (ooi.getType() == OoiType.TOUR || ooi.getType() == OoiType.TRACK)
                        && hasUserAccess(ooi)
                        && !isUnsyncedContent(context, ooi)
                        && (isPublished(ooi) || isOwnedContent(context, ooi));

            case OPEN_ORGANIZATION_TOURS:
                return ooi.getType() == OoiType.ORGANIZATION;
            case OPEN_ORGANIZATION_CONDITIONS:
                return ooi.getType() == OoiType.ORGANIZATION;
            // Shown when OoiDetailedUtils finds a non-empty website URL; OPEN_WEBSITE opens that
            // same value.
            case OPEN_WEBSITE:
                String website = OoiDetailedUtils.getWebsiteUrl(ooi);
                return website != null && !website.isEmpty();
            case OPEN_CONTACT:
                return ContactModuleFragment.canHandle(ooi);

            case OPEN_SKIPASSES:
                return SkipassesModuleFragment.canHandle(ooi);
            case OPEN_SKI_RESORT_REST_STOPS:
                return !OoiDetailedUtils.getRestStops(ooi).isEmpty();
            case OPEN_SKI_LODGINGS:
                return !OoiDetailedUtils.getSkiLodgings(ooi).isEmpty();
            case OPEN_SKI_RESORT_CURRENT_INFORMATION:
                return SkiResortCurrentInformationModuleFragment.canHandle(ooi);

            // performAction reads the author from meta without null checks, relying on this rule
            // having found meta, author and author id.
            case OPEN_AUTHOR:
                return ooi.getMeta() != null && ooi.getMeta().getAuthor() != null
                        && ooi.getMeta().getAuthor().getId() != null
                        && isPublished(ooi);

            // Same rule as OPEN_AUTHOR for the source; performAction still checks the source
            // again.
            case OPEN_SOURCE:
                return ooi.getMeta() != null && ooi.getMeta().getSource() != null
                        && ooi.getMeta().getSource().getId() != null
                        && isPublished(ooi);

            case OPEN_STAGES:
                return !OoiDetailedUtils.getStages(ooi).isEmpty();

            // At least one parent tour id is needed, which the single-item branch in performAction
            // takes with get(0).
            case OPEN_PART_OF_STAGES:
                return !OoiDetailedUtils.getPartOfTours(ooi).isEmpty();

            case OPEN_OOIS:
                return !OoiDetailedUtils.getRelatedOois(ooi).isEmpty();

            case OPEN_CURRENT_INFORMATION:
                return CurrentInformationModuleFragment.canHandle(ooi);

            case OPEN_ACCESSIBILITY_REPORT:
                return !OoiDetailedUtils.getAccessibilityReports(ooi).isEmpty();

            case OPEN_REST_STOPS:
                return !OoiDetailedUtils.getRestStops(ooi).isEmpty();

            case OPEN_POIS:
                return ooi.getType() == OoiType.ORGANIZATION;

            // Only literature items with a shop URL qualify; the cast follows the type check.
            case OPEN_SHOP_URL:
                return ooi.getType() == OoiType.LITERATURE && ((Literature) ooi).getShopUrl() != null;
        }
        // Reached by every constant not listed above.
        return true;
    }


    /**
     * Perform an action.
     *
     * @param detailPage     the detail page
     * @param ooi            the ooi
     * @param sharedElements the shared elements for the transition
     */
    @SuppressWarnings("fallthrough")
    public void performAction(@NonNull final DetailPageFragment detailPage, @NonNull final OoiDetailed ooi, @Nullable List<Pair<View, String>> sharedElements) {
        // Check whether the fragment has already been detached
        if (detailPage.isStateSaved() || detailPage.isDetached()) {
            // Returning when state is saved matters too, since a fragment transaction or dialog
            // committed after state saving throws on Android.
            return;
        }

        Context context = detailPage.getContext();
        FragmentActivity activity = detailPage.getActivity();
        // Many branches need the activity (for example to start the offline service), so neither
        // may be missing.
        if (context == null || activity == null) {
            return;
        }

        switch (this) {

            case REQUEST_CONVERT_PLAN_TO_ROUTE:
                // Show confirmation dialog
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.builder()
                        .message(detailPage.getString(R.string.createRoute_check))
                        .positiveButton(detailPage.getString(R.string.complete_tour))
                        .negativeButton(detailPage.getString(R.string.cancel))
                        .build();
                // The dialog tag is the constant's name, which identifies which confirmation the
                // dialog belongs to.
                detailPage.showDialog(alertDialogFragment, REQUEST_CONVERT_PLAN_TO_ROUTE.name());
                break;
            // The cast relies on isAvailable showing this action only for tours labelled PLAN.
            case CONVERT_PLAN_TO_ROUTE:
                Tour tour = (Tour) ooi;

                // Create new set of labels (the "plan"-label should not be included)
                Set<Label> labels;
                Set<Label> tourLabels = tour.getLabels();
                if (tourLabels != null) {
                    // Copying into a new set leaves the tour's own label set untouched; a null set
                    // becomes empty. Example: labels {PLAN, A} become {A}.
                    labels = new HashSet<>(tourLabels);
                } else {
                    labels = new HashSet<>();
                }
                labels.remove(Label.PLAN);

                // Sends a rebuilt tour with the new labels to the tours repository; update may
                // return null, in which case no request runs and nothing else happens.
                BaseRequest<Tour> remoteRequest = RepositoryManager.instance(context).getTours().update(tour.newBuilder().labels(labels).build());
                if (remoteRequest != null) {
                    // On success the listener opens the tour editor with origin EDIT_TOUR and
                    // requests a tours sync.
                    remoteRequest.async(createTourListener(detailPage, EditTourModuleFragment.Origin.EDIT_TOUR));
                }
                break;

            case REQUEST_CONVERT_TRACK_TO_ROUTE:
                // Show confirmation dialog
                alertDialogFragment = AlertDialogFragment.builder()
                        .message(detailPage.getString(R.string.createRoute_text))
                        .positiveButton(detailPage.getString(R.string.createRoute))
                        .negativeButton(detailPage.getString(R.string.cancel))
                        .build();
                detailPage.showDialog(alertDialogFragment, REQUEST_CONVERT_TRACK_TO_ROUTE.name());
                break;
            case CONVERT_TRACK_TO_ROUTE:
                // The cast relies on isAvailable showing this action only for tracks.
                Track track = (Track) ooi;

                // The track is imported by id as a tour; a null request skips the listener
                // entirely.
                BaseRequest<Tour> importTourRequest = RepositoryManager.instance(context.getApplicationContext()).getTours().importTrack(track.getId());
                if (importTourRequest != null) {
                    importTourRequest.async(createTourListener(detailPage, EditTourModuleFragment.Origin.CONVERT_TRACK));
                }
                break;

            case TOGGLE_ON_MY_MAP:
                // The pro flag gates the toggle: pro users change MY_MAP membership, others get
                // the MY_MAP knowledge page.
                UserBarrier.observeProFlag(detailPage, result -> VerboseAction.toggleOnMyMap(context, ooi, detailPage, result));
                break;

            case OPEN_GETTING_THERE_DIALOG:
                // The dialog variant opens on top of the page under TAG_GETTING_THERE_DIALOG; the
                // module variant below replaces the visible module.
                OoiGettingThereModuleFragment.openGettingThereDialog(detailPage, TAG_GETTING_THERE_DIALOG);
                break;
            case OPEN_GETTING_THERE_MODULE:
                detailPage.showModule(OoiGettingThereModuleFragment.newInstance(context));
                break;
            case OPEN_ROADBOOK:
                detailPage.showModule(RoadbookModuleFragment.newInstance(context));
                break;
            case PLAN_A_ROUTE:
                // isAvailable ensures the point is not null before this intent is built.
                detailPage.startActivity(IntentFactory.createRouteIntent(context, ooi.getPoint()));
                break;

            case REQUEST_DOWNLOAD:
                // downloadResult receives the shared elements so that it can call DOWNLOAD with
                // them directly.
                UserBarrier.observeProFlag(detailPage, result -> VerboseAction.downloadResult(detailPage, context, ooi, sharedElements, result));
                break;

            case DOWNLOAD:

                // The service gets the item id and whether to save media; the downloads screen
                // opens right after, without waiting for the service.
                Intent downloadIntent = new Intent(activity, SaveOfflineService.class);
                downloadIntent.putExtra("ooi_id", ooi.getId());
                downloadIntent.putExtra("should_save_media", true);
                activity.startService(downloadIntent);

                detailPage.startActivity(IntentFactory.createDownloadsIntent(context));

                break;

            case DOWNLOAD_WITHOUT_IMAGES:

                downloadIntent = new Intent(activity, SaveOfflineService.class);
                downloadIntent.putExtra("ooi_id", ooi.getId());
                downloadIntent.putExtra("should_save_media", false);
                activity.startService(downloadIntent);

                detailPage.startActivity(IntentFactory.createDownloadsIntent(context));
                break;

            case REMOVE_DOWNLOAD:

                // Looks up the local offline map for the item; with none found nothing is deleted
                // and no message is shown.
                String offlineMapId = OfflineMapsLiveData.localOfflineMapIdForOoi(context, ooi.getId());
                if (offlineMapId != null) {
                    OfflineMapUtils.deleteOfflineMaps(context, CollectionUtils.wrap(offlineMapId));
                }
                break;

            case FLIGHT_3D:

                // The network check comes first, so an offline user gets the toast even where the
                // feature is disabled.
                if (!NetworkUtils.isConnected(context)) {
                    Toast.makeText(context, R.string.alert_3dflight_failedOffline, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!detailPage.requireContext().getResources().getBoolean(R.bool.flight_3d__enabled)) {
                    return;
                }

                // Destination apps open the flight directly; all others must pass the pro-plus
                // check in flight3dResult.
                if (detailPage.requireContext().getResources().getBoolean(R.bool.destination_app__enabled)) {
                    detailPage.getFragmentNavigator().navigateTo(Flight3DModuleFragment.newInstance(ooi.getId(), ooi.getTitle()), null);
                } else {
                    UserBarrier.isProPlus(detailPage, result -> VerboseAction.flight3dResult(detailPage, ooi, result));
                }
                break;

            case NEW_QUESTION: // fall-through
            case NEW_REVIEW: {
                // The lambda calls an instance method, so the constant (NEW_REVIEW or
                // NEW_QUESTION) travels with it and picks the comment type.
                UserBarrier.observeLoggedIn(detailPage, result -> this.reviewOrQuestionResult(detailPage, ooi, result));
                break;
            }

            case NEW_CONDITION: {
                UserBarrier.observeLoggedIn(detailPage, result -> VerboseAction.conditionResult(detailPage, ooi, result));
                break;
            }

            case NEW_TASK:
                // Tasks and inspections open the same editor; the second argument is false here
                // and true for NEW_INSPECTION.
                detailPage.getFragmentNavigator().navigateTo(EditTaskModuleFragment.newInstance(null,
                        false,
                        ooi.getId(),
                        ooi.getType(),
                        ooi.getTitle()
                ), null);
                break;

            case NEW_INSPECTION:
                detailPage.getFragmentNavigator().navigateTo(EditTaskModuleFragment.newInstance(null,
                        true,
                        ooi.getId(),
                        ooi.getType(),
                        ooi.getTitle()
                ), null);

                break;

            case EXTENDED_ELEVATION_PROFILE:
                // The cast relies on isAvailable offering this only for tours with way-type info.
                detailPage.showDialog(ExtendedElevationProfileFragment.newInstance((Tour) ooi), null);
                break;

            case START_NAVIGATION:
            case USE_AS_TEMPLATE: {
                // Both require a login; configureNavigation then picks the tracking mode from this
                // constant.
                UserBarrier.observeLoggedIn(detailPage, result -> this.startNavigationResult(detailPage, ooi, result));
                break;
            }

            case SET_PUBLIC:

                Tour publicTour = (Tour) ooi;
                // Rebuilds the tour with workflow PUBLISHED in its meta; getMeta is dereferenced
                // directly, so the tour must carry meta.
                Tour updatedTour = publicTour.newBuilder().meta(publicTour.getMeta().newBuilder().workflow(Meta.WorkflowState.PUBLISHED).build()).build();
                // The listener closes two fragments and requests a tours sync once the update
                // returns.
                RepositoryManager.instance(context).getTours().update(updatedTour).async(createTourSyncListener(detailPage));
                break;

            case OPEN_DETAILS:

                detailPage.showModule(OoiDetailedDetailsModuleFragment.newInstance(context));
                break;

            case OPEN_REVIEWS:

                detailPage.showModule(OoiCommentsAndTasksModuleFragment.newInstance(OoiCommentsAndTasksModuleFragment.Type.REVIEWS, ooi));
                break;

            case OPEN_TASKS:

                detailPage.showModule(OoiCommentsAndTasksModuleFragment.newInstance(OoiCommentsAndTasksModuleFragment.Type.TASKS, ooi));
                break;

            case OPEN_QUESTIONS:

                detailPage.showModule(OoiCommentsAndTasksModuleFragment.newInstance(OoiCommentsAndTasksModuleFragment.Type.QUESTIONS, ooi));
                break;

            case EXPORT_GPX:

                // Repeats the type check from isAvailable, so other types do nothing here.
                if (ooi.getType() != OoiType.TOUR && ooi.getType() != OoiType.TRACK) {
                    break;
                }
                // Without network a plain alert is shown under the EXPORT_GPX tag and no export
                // dialog opens.
                if (!ConnectivityUtils.isNetworkAvailable(context)) {
                    AlertDialogFragment dialog = AlertDialogFragment.builder()
                            .message(context.getString(R.string.alert_gpx_export_failed_offline))
                            .positiveButton(context.getString(R.string.ok))
                            .build();
                    detailPage.showDialog(dialog, EXPORT_GPX.name());
                    break;
                }
                if (!detailPage.getResources().getBoolean(R.bool.community__branded_community)) {
                    // Outside the branded community the GPX dialog opens without any login check.
                    detailPage.showDialog(GPXDialogFragment.newInstance(ooi), EXPORT_GPX.name());
                } else {
                    // Exporting GPX requires a logged in user in the branded app
                    UserBarrier.observeLoggedIn(detailPage, result -> VerboseAction.exportGpxResult(detailPage, ooi, result));
                }
                break;

            case BOOKMARK:
                // The login check is inline here: logged-in users get the bookmark dialog, others
                // the login screen.
                UserBarrier.observeLoggedIn(detailPage, (result) -> {
                    if (result) {
                        detailPage.showDialog(VerboseContent.createBookmarkDialog(ooi), BOOKMARK.name());
                    } else {
                        AppNavigationUtils.showLogin(detailPage);
                    }
                });
                break;

            case STAR:
                // Casts to Basket, as isAvailable shows STAR and UNSTAR only for baskets; the
                // listener refreshes the page and syncs starred baskets.
                RepositoryManager.instance(context).getStarredBaskets().star((Basket) ooi).async(createStarListener(detailPage, ooi));
                break;
            case UNSTAR:
                RepositoryManager.instance(context).getStarredBaskets().unstar((Basket) ooi).async(createStarListener(detailPage, ooi));
                break;

            case OPEN_BOOKING:

                // Reads the same first element that isAvailable checked to be non-empty, so the
                // pair is not checked again.
                String bookingUrl = OoiDetailedUtils.getBookingLink(ooi).first;
                openUrl(detailPage, bookingUrl);
                break;

            case OPEN_REST_STOPS:

                // The rest stops are a list of ids fed straight into the snippet list; the map
                // list module is pushed on the navigator.
                MapListModuleFragment restStopsModule = MapListModuleFragment.newInstance(detailPage.getString(R.string.reststops),
                        SnippetListFragment.newInstance().setDataSourceFromList(OoiDetailedUtils.getRestStops(ooi)));
                detailPage.getFragmentNavigator().navigateTo(restStopsModule, null);
                break;

            case OPEN_ACCESSIBILITY_REPORT:
                List<String> accessibilityReportIds = OoiDetailedUtils.getAccessibilityReports(ooi);
                // One report opens its detail page directly; any other count, including zero,
                // shows a section listing the ids. Example: [a] opens a's page, [a, b] shows a
                // list of two.
                if (accessibilityReportIds.size() == 1) {
                    detailPage.getFragmentNavigator().navigateTo(DetailPageFragment.newInstance(accessibilityReportIds.get(0), OoiType.ACCESSIBILITY_REPORT), null);
                } else {
                    ModuleFragment listModule = SectionFactory.create(R.string.accessibility,
                            SnippetListFragment.newInstance().setDataSourceFromList(accessibilityReportIds));
                    detailPage.showModule(listModule);
                }
                break;

            case OPEN_FACILITY_DOCUMENTS:
                List<Document> documents;

                // Repeats the facility check so the cast is reached only for facilities; any other
                // type gets an empty list and nothing happens.
                if (ooi.getType() == OoiType.FACILITY) {
                    documents = ((Facility) ooi).getDocuments();
                } else {
                    documents = Collections.emptyList();
                }

                if (!documents.isEmpty()) {
                    List<MenuFragment.Item> items = new ArrayList<>();
                    for (Document document : documents) {
                        String url = document.getUrl();
                        // Documents without a URL are skipped, so the item count can be lower than
                        // the document count. Example: three documents, one without a URL, give a
                        // menu of two.
                        if (url != null && !url.isEmpty()) {
                            Bundle arguments = new Bundle();
                            // The whole document goes into the arguments for PDFDialogFragment
                            // under argument_document.
                            BundleUtils.put(arguments, "argument_document", document);

                            items.add(MenuFragment.createItem(
                                    document.getTitle() != null ? document.getTitle() : PlaceholderFormatter.from(context, R.string.document_value).valueParam(document.getId()).format(),
                                    null,
                                    PDFDialogFragment.class,
                                    arguments,
                                    false));
                        }
                    }
                    // More than one item opens a menu, exactly one opens straight away, and none
                    // (all URLs missing) does nothing.
                    if (items.size() > 1) {
                        detailPage.getFragmentNavigator().navigateTo(MenuFragment.newInstance(detailPage.getString(R.string.document), items), null);
                    } else if (items.size() == 1) {
                        MenuFragment.Item documentItem = items.get(0);
                        MenuFragment.openItem(activity, detailPage.getFragmentNavigator(), documentItem);
                    }
                }
                break;

            case OPEN_SIGNPOST_DETAILS:
                detailPage.showModule(SignpostDetailsModuleFragment.newInstance(context));
                break;

            case OPEN_SKI_RESORT_REST_STOPS:
                MapListModuleFragment skiRestStopsModule = MapListModuleFragment.newInstance(detailPage.getString(R.string.skiresort_reststops),
                        SnippetListFragment.newInstance().setDataSourceFromList(OoiDetailedUtils.getRestStops(ooi)));
                detailPage.getFragmentNavigator().navigateTo(skiRestStopsModule, null);
                break;

            case OPEN_TOUR_RECOMMENDATIONS:

                MapListModuleFragment tourRecommendationsModule = MapListModuleFragment.newInstance(detailPage.getString(R.string.poi_tourRecommendations),
                        SnippetListFragment.newInstance().setDataSourceFromList(OoiDetailedUtils.getTourRecommendations(ooi)));
                detailPage.getFragmentNavigator().navigateTo(tourRecommendationsModule, null);
                break;

            case OPEN_TRANSIT_TOURS:

                MapListModuleFragment transitToursModule = MapListModuleFragment.newInstance(detailPage.getString(R.string.transitionsToFurtherHuts),
                        SnippetListFragment.newInstance().setDataSourceFromList(OoiDetailedUtils.getTransitTours(ooi)));
                detailPage.getFragmentNavigator().navigateTo(transitToursModule, null);
                break;

            case OPEN_ACCESS_TOURS:
                MapListModuleFragment accessToursModule = MapListModuleFragment.newInstance(detailPage.getString(R.string.access_tours_section_title),
                        SnippetListFragment.newInstance().setDataSourceFromList(OoiDetailedUtils.getAccessTours(ooi)));
                detailPage.getFragmentNavigator().navigateTo(accessToursModule, null);
                break;

            case OPEN_SKI_LODGINGS:

                MapListModuleFragment skiLodgingsModule = MapListModuleFragment.newInstance(detailPage.getString(R.string.lodgings),
                        SnippetListFragment.newInstance().setDataSourceFromList(OoiDetailedUtils.getSkiLodgings(ooi)));
                detailPage.getFragmentNavigator().navigateTo(skiLodgingsModule, null);
                break;

            case OPEN_STAGES:

                ModuleFragment stagesModule = SectionFactory.create(R.string.stages,
                        SnippetListFragment.newInstance().setDataSourceFromList(OoiDetailedUtils.getStages(ooi)));
                detailPage.showModule(stagesModule);
                break;

            case OPEN_PART_OF_STAGES:

                List<String> partOfTourIds = OoiDetailedUtils.getPartOfTours(ooi);
                // Several parent tours go into a map list; otherwise the first id opens as a
                // detail page typed with the current item's type. At least one id is needed, which
                // isAvailable checks.
                if (partOfTourIds.size() > 1) {
                    MapListModuleFragment partOfToursModule = MapListModuleFragment.newInstance(detailPage.getString(R.string.stagesTour),
                            SnippetListFragment.newInstance().setDataSourceFromList(partOfTourIds));
                    detailPage.getFragmentNavigator().navigateTo(partOfToursModule, null);
                } else {
                    detailPage.getFragmentNavigator().navigateTo(DetailPageFragment.newInstance(partOfTourIds.get(0), ooi.getType()), null);
                }
                break;

            case OPEN_OOIS:

                MapListModuleFragment oois = MapListModuleFragment.newInstance(detailPage.getString(R.string.related_content),
                        SnippetListFragment.newInstance().setDataSourceFromList(OoiDetailedUtils.getRelatedOois(ooi)));
                detailPage.getFragmentNavigator().navigateTo(oois, null);
                break;

            case OPEN_AUTHOR: {
                // Shared elements are passed on so the author page can animate in; the author is
                // not null-checked here (see isAvailable).
                detailPage.getFragmentNavigator().navigateTo(AuthorFragmentFactory.create(ooi.getMeta().getAuthor()), sharedElements);
                break;
            }

            case OPEN_SOURCE: {
                // Null-checks meta and source again and does nothing when either the source or its
                // id is missing.
                Source source = ooi.getMeta() != null ? ooi.getMeta().getSource() : null;
                if (source != null && source.getId() != null) {
                    detailPage.getFragmentNavigator().navigateTo(DetailPageFragment.newInstance(source), sharedElements);
                }
                break;
            }

            case OPEN_GALLERY: {
                // A single image opens the at-index view, two or more open the gallery, and an
                // empty list does nothing.
                List images = OoiDetailedUtils.getImages(ooi);
                if (!images.isEmpty()) {
                    ModuleFragment imageGalleryModule;
                    if (images.size() == 1) {
                        imageGalleryModule = ImageAtIndexFactory.create(images);
                    } else {
                        imageGalleryModule = ImageGalleryFactory.create(images);
                    }
                    detailPage.getFragmentNavigator().navigateTo(imageGalleryModule, sharedElements);
                }
                break;
            }

            case OPEN_DESCRIPTION:
                // The only difference between the two calls is the boolean, which is true just for
                // knowledge pages.
                if (ooi.getType() == OoiType.KNOWLEDGE_PAGE) {
                    detailPage.showDialog(DiscoverPageIntents.create(context, ooi, true), OPEN_DESCRIPTION.name());
                } else {
                    detailPage.showDialog(DiscoverPageIntents.create(context, ooi, false), OPEN_DESCRIPTION.name());
                }
                break;

            case OPEN_ORGANIZATION_TOURS:

                // The organization actions build content queries filtered by the organization's
                // id; tours, lodgings, huts and POIs open as map lists, while lists, conditions
                // and authors are shown as sections in the page.
                MapListModuleFragment toursModule = MapListModuleFragment.newInstance(detailPage.getString(R.string.tours),
                        SnippetListFragment.newInstance().setDataSourceFromContentQuery(ToursContentQuery.builder().organizationId(ooi.getId()).build()));
                detailPage.getFragmentNavigator().navigateTo(toursModule, null);
                break;

            case OPEN_ORGANIZATION_LISTS:

                detailPage.showModule(SectionFactory.create(R.string.lists,
                        SnippetListFragment.newInstance().setDataSourceFromContentQuery(BasketsContentQuery.builder().organizationId(ooi.getId()).build())));
                break;

            case OPEN_ORGANIZATION_CONDITIONS:

                detailPage.showModule(SectionFactory.create(R.string.currentConditions,
                        SnippetListFragment.newInstance().setDataSourceFromContentQuery(ConditionsContentQuery.builder().organizationId(ooi.getId()).build())));
                break;

            case OPEN_AUTHORS:

                detailPage.showModule(SectionFactory.create(R.string.authors,
                        SnippetListFragment.newInstance().setDataSourceFromContentQuery(AuthorsContentQuery.builder().organizationId(ooi.getId()).build())));
                break;

            case OPEN_LODGINGS:

                MapListModuleFragment lodgingsModule = MapListModuleFragment.newInstance(detailPage.getString(R.string.lodgings),
                        SnippetListFragment.newInstance().setDataSourceFromContentQuery(LodgingsContentQuery.builder().organizationId(ooi.getId()).build()));
                detailPage.getFragmentNavigator().navigateTo(lodgingsModule, null);
                break;

            case OPEN_HUTS:

                MapListModuleFragment hutsModule = MapListModuleFragment.newInstance(detailPage.getString(R.string.huts),
                        SnippetListFragment.newInstance().setDataSourceFromContentQuery(HutsContentQuery.builder().organizationId(ooi.getId()).build()));
                detailPage.getFragmentNavigator().navigateTo(hutsModule, null);
                break;

            case OPEN_POIS:

                MapListModuleFragment poisModule = MapListModuleFragment.newInstance(detailPage.getString(R.string.sights),
                        SnippetListFragment.newInstance().setDataSourceFromContentQuery(PoisContentQuery.builder().organizationId(ooi.getId()).build()));
                detailPage.getFragmentNavigator().navigateTo(poisModule, null);
                break;

            case OPEN_CONDITIONS:
                // Item conditions come from a related-content query on the item's own id, unlike
                // the organization conditions above.
                detailPage.showModule(SectionFactory.create(R.string.currentConditions,
                        SnippetListFragment.newInstance().setDataSourceFromRelatedQuery(RelatedQuery.builder().id(ooi.getId()).type(RelatedQuery.Type.CONDITIONS).build())));
                break;

            case OPEN_CURRENT_RISKS:
                detailPage.showModule(ConditionCurrentRisksModuleFragment.newInstance(context));
                break;

            case OPEN_CURRENT_WEATHER:
                detailPage.showModule(ConditionCurrentWeatherModuleFragment.newInstance(context));
                break;

            case OPEN_CONTACT:
                detailPage.showModule(ContactModuleFragment.newInstance(context));
                break;

            case OPEN_SKIPASSES:
                detailPage.showModule(SkipassesModuleFragment.newInstance(context));
                break;

            case OPEN_SKI_RESORT_CURRENT_INFORMATION:
                detailPage.showModule(SkiResortCurrentInformationModuleFragment.newInstance(context));
                break;

            case OPEN_HOMEPAGE:
                // Homepage, phone and email actions only act on organizations and do nothing for
                // other types; the contact is read without a null check.
                if (ooi.getType() == OoiType.ORGANIZATION) {
                    String homepageUrl = ((Organization) ooi).getContact().getHomepage();
                    openUrl(detailPage, homepageUrl);
                }
                break;

            case CALL_PHONE:
                if (ooi.getType() == OoiType.ORGANIZATION) {
                    String phone = ((Organization) ooi).getContact().getPhone();
                    detailPage.startActivity(IntentFactory.createCallIntent(phone));
                }
                break;

            case CALL_CELL_PHONE:
                if (ooi.getType() == OoiType.ORGANIZATION) {
                    String cellPhone = ((Organization) ooi).getContact().getCellPhone();
                    detailPage.startActivity(IntentFactory.createCallIntent(cellPhone));
                }
                break;

            case EMAIL:
                if (ooi.getType() == OoiType.ORGANIZATION) {
                    String email = ((Organization) ooi).getContact().getEmail();
                    // When no email intent can be built nothing happens; unlike openUrl there is
                    // no in-app fallback.
                    Intent intent = IntentFactory.createEmailIntent(context, email);
                    if (intent != null) {
                        detailPage.startActivity(intent);
                    }
                }
                break;

            case OPEN_LITERATURE: {
                // The literature module gets both the related literature ids and the literature
                // text of the item.
                detailPage.showModule(LiteratureModuleFragment.newInstance(context,
                        OoiDetailedUtils.getLiteratureIds(ooi),
                        OoiDetailedUtils.getLiteratureText(ooi)));
                break;
            }

            case OPEN_MAP: {
                detailPage.showMapOverlay();
                break;
            }

            case OPEN_ALL_DATES: {
                detailPage.showModule(AllDatesModuleFragment.newInstance(context));
                break;
            }

            case OPEN_CURRENT_INFORMATION: {
                detailPage.showModule(CurrentInformationModuleFragment.newInstance(context));
                break;
            }

            case OPEN_STATISTICS: {
                detailPage.showModule(StatisticsModuleFragment.newInstance(context, ooi.getId()));
                break;
            }

            case OPEN_TECHNIQUE_DESCRIPTION: {
                Logger.warn(VerboseAction.class.getName(), "Missing action implementation for " + this);
                break;
            }

            case OPEN_RISK_DESCRIPTION: {
                Logger.warn(VerboseAction.class.getName(), "Missing action implementation for " + this);
                break;
            }

            case SHOW_MORE_MENU: {
                // The item applies the visitor, so the visitor receives the concrete item type
                // together with the page.
                ooi.apply(new MoreMenuVisitor(detailPage));
                break;
            }

            case SHOW_KNOWLEDGE_PAGE_EXPLORERS_CHOICE: {
                AppNavigationUtils.showKnowledgePage(detailPage, new KnowledgePageFragment.Config(AppNavigationUtils.KnowledgePageName.EXPLORERS_CHOICE));
                break;
            }

            case SHOW_KNOWLEDGE_PAGE_VERIFIED_PARTNER: {
                AppNavigationUtils.showKnowledgePage(detailPage, new KnowledgePageFragment.Config(AppNavigationUtils.KnowledgePageName.VERIFIED_PARTNER));
                break;
            }

            case PRINT_OR_SEND_PDF: {
                break;
            }

            case SEND_QR_CODE: {
                break;
            }

            case OPEN_TOUR_PLANNER: {
                break;
            }

            case OPEN_SHOP_URL: {
                String url = ((Literature) ooi).getShopUrl();
                // The shop URL and the category title are reported to analytics before opening;
                // getCategory is dereferenced directly.
                AppAnalytics.fullTextSearch(ooi.getCategory().getTitle(), url);
                // The URL passes through UrlUtils.ensureHttpUrl first; if no intent can be built
                // nothing opens, unlike openUrl.
                Intent intent = IntentFactory.createUrlIntent(detailPage.requireContext(), UrlUtils.ensureHttpUrl(url));
                if (intent != null) {
                    detailPage.startActivity(intent);
                }
                break;
            }

            case OPEN_SOCIAL_PROFILE_FACEBOOK: {
                // Each social profile opens through openUrl, which falls back to the in-app web
                // view when no intent can be built.
                if (ooi.getType() == OoiType.ORGANIZATION) {
                    openUrl(detailPage, ((Organization) ooi).getWebProfile().getFacebook());
                }
                break;
            }

            case OPEN_SOCIAL_PROFILE_GOOGLE: {
                if (ooi.getType() == OoiType.ORGANIZATION) {
                    openUrl(detailPage, ((Organization) ooi).getWebProfile().getGoogle());
                }
                break;
            }

            case OPEN_SOCIAL_PROFILE_INSTAGRAM: {
                if (ooi.getType() == OoiType.ORGANIZATION) {
                    openUrl(detailPage, ((Organization) ooi).getWebProfile().getInstagram());
                }
                break;
            }

            case OPEN_SOCIAL_PROFILE_LINKED_IN: {
                if (ooi.getType() == OoiType.ORGANIZATION) {
                    openUrl(detailPage, ((Organization) ooi).getWebProfile().getLinkedIn());
                }
                break;
            }

            case OPEN_SOCIAL_PROFILE_TWITTER: {
                if (ooi.getType() == OoiType.ORGANIZATION) {
                    openUrl(detailPage, ((Organization) ooi).getWebProfile().getTwitter());
                }
                break;
            }

            case OPEN_SOCIAL_PROFILE_XING: {
                if (ooi.getType() == OoiType.ORGANIZATION) {
                    openUrl(detailPage, ((Organization) ooi).getWebProfile().getXing());
                }
                break;
            }

            case OPEN_SOCIAL_PROFILE_YOUTUBE: {
                if (ooi.getType() == OoiType.ORGANIZATION) {
                    openUrl(detailPage, ((Organization) ooi).getWebProfile().getYoutube());
                }
                break;
            }

            case OPEN_WEBSITE: {
                String url = OoiDetailedUtils.getWebsiteUrl(ooi);
                // Opens the URL that isAvailable found non-empty.
                openUrl(detailPage, url);
                break;
            }

            default:
                // Constants without a case of their own are logged as missing here.
                Logger.warn(VerboseAction.class.getName(), "Missing action implementation for " + this);
                break;
        }
    }

    /**
     * Returns Unit because it is the body of the Kotlin callback that UserBarrier takes; null is
     * returned as its value. Membership in the MY_MAP basket is checked locally: if absent the
     * item is added, otherwise removed, and each path ends with a toast and a sync.
     */
    private static Unit toggleOnMyMap(@NonNull final Context context, @NonNull final OoiDetailed ooi, @NonNull final DetailPageFragment detailPage, Boolean result) {
        if (result) {
            RepositoryManager rm = RepositoryManager.instance(context);
            if (!rm.getBaskets().isContainedIn(BasketsRepository.BasketId.MY_MAP.getLocalId(), ooi.getId())) {
                rm.getBaskets().updateItems(BasketsRepository.BasketId.MY_MAP.getLocalId(), BasketsRepository.Utils.BasketOp.ADD, ooi.getId()).async((basket) -> {
                    showAddedToast(context, rm, basket);
                });
            } else {
                rm.getBaskets().updateItems(BasketsRepository.BasketId.MY_MAP.getLocalId(), BasketsRepository.Utils.BasketOp.REMOVE, ooi.getId()).async((basket) -> {
                    showRemovedToast(context, rm, basket);
                });
            }
        } else {
            // Users without the pro flag see the MY_MAP knowledge page instead of any change.
            AppNavigationUtils.showKnowledgePage(detailPage, new KnowledgePageFragment.Config(AppNavigationUtils.KnowledgePageName.MY_MAP));
        }

        return null;
    }

    /**
     * Shows the added hint with the basket title inserted, then requests a sync of both the
     * baskets and the my-map repositories; the basket argument is not read.
     */
    private static void showAddedToast(Context context, RepositoryManager rm, Basket b) {
        Toast.makeText(context,
                PlaceholderFormatter.from(context,
                        R.string.hint_added_to).valueParam(R.string.basket_myMapTitle).format(), Toast.LENGTH_SHORT).show();
        rm.requestSync(Repository.Type.BASKETS, Repository.Type.MY_MAP);
    }

    /**
     * Mirror of showAddedToast for removal, requesting the same two syncs.
     */
    private static void showRemovedToast(Context context, RepositoryManager rm, Basket b) {
        Toast.makeText(context,
                PlaceholderFormatter.from(context,
                        R.string.hint_removed_from).valueParam(R.string.basket_myMapTitle).format(), Toast.LENGTH_SHORT).show();
        rm.requestSync(Repository.Type.BASKETS, Repository.Type.MY_MAP);
    }

    private Unit reviewOrQuestionResult(DetailPageFragment detailPage, @NonNull final OoiDetailed ooi, Boolean result) {
        // A null result counts as logged out, leading to the login screen.
        if (result != null && result) {
            // The constant this method runs on picks the comment type: NEW_REVIEW gives REVIEW,
            // anything else gives QUESTION.
            EditCommentModuleFragment.Type type = this == NEW_REVIEW ? EditCommentModuleFragment.Type.REVIEW : EditCommentModuleFragment.Type.QUESTION;

            detailPage.getFragmentNavigator().navigateTo(EditCommentModuleFragment.newInstance(
                    type,
                    ooi.getId(),
                    ooi.getType(),
                    ooi.getTitle()
            ), null);
        } else {
            AppNavigationUtils.showLogin(detailPage);
        }
        return null;
    }

    private static Unit conditionResult(DetailPageFragment detailPage, @NonNull final OoiDetailed ooi, Boolean result) {
        if (result != null && result) {
            // The first editor argument is null and the item id is the second.
            detailPage.getFragmentNavigator().navigateTo(EditConditionModuleFragment.newInstance(null, ooi.getId()), null);
        } else {
            AppNavigationUtils.showLogin(detailPage);
        }
        return null;
    }

    /**
     * Decision tree for REQUEST_DOWNLOAD. Non-pro users of non-destination apps get the
     * save-offline knowledge page. Otherwise an item already downloaded gets a yes/no dialog
     * tagged remove_download; without network a toast appears; while the service runs, a busy
     * toast; else either an image dialog or a direct DOWNLOAD.
     */
    private static Unit downloadResult(DetailPageFragment detailPage, Context context, OoiDetailed ooi, List<Pair<View, String>> sharedElements, Boolean result) {
        if (result || detailPage.getResources().getBoolean(R.bool.destination_app__enabled)) {
            if (OfflineMapsLiveData.isOoiDownloaded(context, ooi.getId())) {
                detailPage.showDialog(AlertDialogFragment.builder() //
                                .title(detailPage.getString(R.string.note)) //
                                .message(detailPage.getString(R.string.tour_already_downloaded)) //
                                .negativeButton(detailPage.getString(R.string.no)) //
                                .positiveButton(detailPage.getString(R.string.yes)) //
                                .tags(CollectionUtils.wrap("remove_download")) //
                                .build(),
                        REQUEST_DOWNLOAD.name());
            } else {
                if (ConnectivityUtils.isNetworkAvailable(context)) {
                    if (!SaveOfflineService.isRunning()) {
                        // && binds tighter than ||, so this reads: more than one image, or a
                        // facility with more than one document. Example: one image on a tour
                        // downloads at once; five images show the dialog with the checkbox text
                        // built from 5, checked by default.
                        if (ooi.getImages().size() > 1 || ooi.getType() == OoiType.FACILITY && ((Facility) ooi).getDocuments().size() > 1) {

                            detailPage.showDialog(AlertDialogFragment.builder() //
                                            .title(detailPage.getString(R.string.download)) //
                                            .message(detailPage.getString(R.string.save_offline_popup_add_message)) //
                                            .checkBox(true) //
                                            .checkBoxText(PlaceholderFormatter.from(context, R.string.save_offline_popup_checkbox_message).valueParam(String.valueOf(ooi.getImages().size())).format()) //
                                            .checkBoxChecked(true) //
                                            .positiveButton(detailPage.getString(R.string.download)) //
                                            .negativeButton(detailPage.getString(R.string.cancel)) //
                                            .tags(CollectionUtils.wrap("start_download")) //
                                            .build(),
                                    REQUEST_DOWNLOAD.name());
                        } else {
                            // Calling performAction again repeats its state and context checks
                            // before the service starts.
                            DOWNLOAD.performAction(detailPage, ooi, sharedElements);
                        }
                    } else {
                        Toast.makeText(context, R.string.download_in_progress, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast toast = Toast.makeText(context, R.string.no_internet_connect, Toast.LENGTH_SHORT);
                    // Places the toast bottom-centred, raised by 80 dp converted to pixels for the
                    // current screen density.
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, DisplayUtils.dpToPx(context, 80f));
                    toast.show();
                }
            }
        } else {
            AppNavigationUtils.showKnowledgePage(detailPage, new KnowledgePageFragment.Config(AppNavigationUtils.KnowledgePageName.SAVE_OFFLINE));
        }
        return null;
    }

    private static Unit exportGpxResult(DetailPageFragment detailPage, @NonNull final OoiDetailed ooi, Boolean result) {
        // A false result sends the user to login; true opens the same GPX dialog as the
        // non-branded path.
        if (!result) {
            AppNavigationUtils.showLogin(detailPage);
        } else {
            detailPage.showDialog(GPXDialogFragment.newInstance(ooi), EXPORT_GPX.name());
        }
        return null;
    }

    private Unit startNavigationResult(DetailPageFragment detailPage, @NonNull final OoiDetailed ooi, Boolean result) {
        if (!result) {
            AppNavigationUtils.showLogin(detailPage);
        } else {
            // The map controller is handed over through a callback; navigation is configured only
            // once it is available.
            detailPage.requestMapResult((controller) -> configureNavigation(ooi, detailPage, controller)
            );
        }
        return null;
    }

    /**
     * Shows the item on the map, then starts track recording in NAVIGATION mode for
     * START_NAVIGATION and TEMPLATE mode for USE_AS_TEMPLATE, both keyed to the item id.
     */
    private void configureNavigation(@NonNull OoiDetailed ooi, DetailPageFragment detailPage, MapBoxFragment.MapBoxController controller) {
        controller.showFeature(MapFeatureFactory.create(ooi));

        TrackingCoordinator.TemplateMode mode = this == START_NAVIGATION ? TrackingCoordinator.TemplateMode.NAVIGATION : TrackingCoordinator.TemplateMode.TEMPLATE;
        TrackRecorderFragment fragment = TrackRecorderFragment.newInstance(detailPage.requireContext(), null, mode, ooi.getId(), false, true);

        // The new fragment's arguments are copied into intent extras so that a track recorder
        // already on the navigator can receive them.
        Intent extras = new Intent();
        if (fragment.getArguments() != null) {
            extras.putExtras(fragment.getArguments());
        }

        // If navigating to the track_recorder tag fails, the freshly built fragment is pushed
        // instead; if it succeeds, that fragment is not used.
        if (!detailPage.getFragmentNavigator().navigateToTag("track_recorder", extras)) {
            // no previously restored track-recorder: create new one
            detailPage.getFragmentNavigator().navigateTo(fragment, null);
        }
    }

    private static Unit flight3dResult(DetailPageFragment detailPage, @NonNull final OoiDetailed ooi, Boolean result) {
        if (result) {
            detailPage.getFragmentNavigator().navigateTo(Flight3DModuleFragment.newInstance(ooi.getId(), ooi.getTitle()), null);
        } else {
            // Users failing the pro-plus check see the 3D flight knowledge page.
            AppNavigationUtils.showKnowledgePage(detailPage, new KnowledgePageFragment.Config(AppNavigationUtils.KnowledgePageName.FLIGHT_3D));
        }
        return null;
    }

    private boolean isPublished(@NonNull OoiDetailed ooi) {
        // An item without meta counts as unpublished; only the PUBLISHED workflow state counts.
        return ooi.getMeta() != null && ooi.getMeta().getWorkflow() == Meta.WorkflowState.PUBLISHED;
    }

    private boolean isOwnedContent(@NonNull Context context, @NonNull OoiDetailed ooi) {
        return RepositoryManager.instance(context).utils().isOwnedContent(ooi);
    }

    private boolean hasUserAccess(OoiDetailed ooi) {
        // Missing meta or missing premium info both count as access; only premium info whose
        // isUserAccess returns false denies it. Example: meta with premium info and isUserAccess
        // false gives false.
        return ooi.getMeta() == null
                || ooi.getMeta().getPremium() == null
                || ooi.getMeta().getPremium().isUserAccess();
    }

    private boolean isUserLoggedIn(@NonNull Context context) {
        // Logged in means the user live data currently holds a non-null value.
        return UserRepositoryLiveData.Companion.getInstance((Application) context.getApplicationContext()).getValue() != null;
    }

    private boolean isUnsyncedContent(Context context, @NonNull OoiDetailed ooi) {
        return RepositoryManager.instance(context).utils().isUnsyncedContent(ooi);
    }

    private boolean hasHigherBusinessLevel(Context context) {
        User user = UserRepositoryLiveData.Companion.getInstance((Application) context.getApplicationContext()).getValue();
        // Only business levels above 1 count; level 1, no membership or no user give false.
        return user != null && user.getMembership() != null && user.getMembership().getBusinessLevel() > 1;
    }

}
