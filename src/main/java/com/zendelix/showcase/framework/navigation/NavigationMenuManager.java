/*
 * Keeps the app's navigation menus and turns their items into module fragments. Each menu item is
 * linked to a string array resource with the same entry name as the item's id. The array's first
 * element is a module key and its optional second element is a JSON config. registerMenu must run
 * before any lookup: it checks items against the known keys, assigns icons, and stores the live
 * menu next to a freshly inflated default copy. Visibility and title changes find items by key and
 * notify MenuUpdateListeners. Creating a "search" module also needs setCallback to have been
 * called first.
 */
package com.zendelix.showcase.framework.navigation;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.mountnpass.R;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ProjectModuleX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery;
import com.zendelix.sdk.api.filter.FilterQueryX;
import com.zendelix.sdk.api.project.ProjectBasketsQuery;
import com.zendelix.sdk.objects.filter.Parameter;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.ForwardIntentFragment;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.billing.PurchaseSettings;
import com.zendelix.showcase.content.snippet.SnippetListFragment;
import com.zendelix.showcase.framework.MenuFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.ResourceUtils;
import com.zendelix.showcase.map.MapBoxFragment;
import com.zendelix.showcase.modules.CategoryTreeModuleFragment;
import com.zendelix.showcase.modules.ContentTypesModuleFragment;
import com.zendelix.showcase.modules.DetailPageFragment;
import com.zendelix.showcase.modules.DiscoverPageModuleFragment;
import com.zendelix.showcase.modules.WebViewModuleFragment;
import com.zendelix.showcase.modules.MapListModuleFragment;
import com.zendelix.showcase.modules.MapSearchFragment;
import com.zendelix.showcase.modules.MyPageModuleFragment;
import com.zendelix.showcase.modules.PrivacyPageFragment;
import com.zendelix.showcase.modules.TrackRecorderFragment;
import com.zendelix.showcase.settings.SettingsCallbackFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds live menus and their pristine copies under the same menu resource id, so both arrays keep
 * matching indices as long as every menu goes through registerMenu.
 */
public class NavigationMenuManager {

    /**
     * Receives the whole Menu after setItemsVisibility has changed the visibility of at least one
     * of its items, so the UI holding that menu can refresh.
     */
    public interface MenuUpdateListener {

        void onMenuUpdated(Menu menu);

    }

    private final Context context;

    /**
     * Live registered menus keyed by menu resource id; SparseArray keeps keys sorted, so valueAt
     * loops visit menus in ascending id order.
     */
    private final SparseArray<Menu> menus;

    /**
     * Copies inflated straight from the menu resource in registerMenu; setItemTitle reads them to
     * restore an item's original title after a custom one was set.
     */
    private final SparseArray<Menu> defaultMenus;

    /**
     * Listeners are kept in insertion order and appear at most once, since addMenuUpdateListener
     * checks contains (equals) before adding.
     */
    private List<MenuUpdateListener> listeners;

    /**
     * Used only when building the "search" module, where fetchMapBox is called on it without a
     * null check.
     */
    private ModuleFragment.MapControl callback;

    public NavigationMenuManager(Context context) {
        this.context = context;
        this.menus = new SparseArray<>();
        this.defaultMenus = new SparseArray<>();
        this.listeners = new ArrayList<>();
    }

    /**
     * Adding a listener that is already present (by equals) is a no-op, so repeated registration
     * does not cause duplicate notifications.
     */
    void addMenuUpdateListener(@NonNull MenuUpdateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setCallback(@Nullable ModuleFragment.MapControl callback) {
        this.callback = callback;
    }

    /**
     * Matches on the module key (first element of the item's string array), not on the displayed
     * title, and skips hidden or disabled items; returns the first match in ascending menu id,
     * then item, order, or null.
     */
    @Nullable
    public MenuItem findMenuItemByTitle(String key) {
        for (int i = 0; i < this.menus.size(); i++) {
            Menu menu = this.menus.valueAt(i);
            for (int j = 0; j < menu.size(); j++) {
                MenuItem item = menu.getItem(j);
                if (item == null || !item.isEnabled() || !item.isVisible()) {
                    continue;
                }

                // 0 means the item has no companion array resource, so it cannot carry a key and
                // is ignored.
                int menuTitlesArrayId = getArrayResourceId(item.getItemId());
                if (menuTitlesArrayId != 0) {
                    String[] titles = context.getResources().getStringArray(menuTitlesArrayId);
                    String found = titles[0];
                    if (found.equals(key)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Shows or hides every item whose key matches, in all menus. With externalConfig, only items
     * whose second array element parses to a structurally equal JSON object are touched. A menu's
     * listeners fire once, after its loop, and only if some matched item actually changed
     * visibility. Example: show=true on an item that is already visible updates nothing visible
     * and sends no notification.
     */
    void setItemsVisibility(String key, ObjectNode externalConfig, boolean show) {
        for (int i = 0; i < menus.size(); i++) {
            Menu menu = menus.valueAt(i);

            boolean showMenu = false;
            for (int j = 0; j < menu.size(); j++) {
                MenuItem item = menu.getItem(j);
                if (item == null) {
                    continue;
                }

                int menuTitlesArrayId = getArrayResourceId(item.getItemId());
                if (menuTitlesArrayId == 0) {
                    continue;
                }

                String[] titles = context.getResources().getStringArray(menuTitlesArrayId);

                if (titles[0] == null || !titles[0].equals(key)) {
                    continue;
                }

                if (externalConfig != null) {
                    // Items without a config element, or whose config is empty or unparsable
                    // (parseJson gives null), never equal a non-null externalConfig and stay
                    // unchanged.
                    if (titles.length > 1 && externalConfig.equals(parseJson(titles[1]))) {
                        // The change is recorded before setVisible so it compares against the old
                        // visibility; enabled state is always set to match.
                        if (item.isVisible() != show) {
                            showMenu = true;
                        }
                        item.setVisible(show);
                        item.setEnabled(show);
                    }
                } else {
                    if (item.isVisible() != show) {
                        showMenu = true;
                    }
                    item.setVisible(show);
                    item.setEnabled(show);
                }
            }

            if (showMenu) {
                for (MenuUpdateListener listener : listeners) {
                    if (listener != null) {
                        listener.onMenuUpdated(menu);
                    }
                }
            }
        }
    }

    /**
     * Sets the title of every item with the given key in all menus; a null title restores the
     * title from the default copy of the same menu.
     */
    void setItemTitle(String key, String title) {
        for (int i = 0; i < menus.size(); i++) {
            Menu menu = menus.valueAt(i);

            for (int j = 0; j < menu.size(); j++) {
                MenuItem item = menu.getItem(j);
                if (item == null) {
                    continue;
                }

                int menuTitlesArrayId = getArrayResourceId(item.getItemId());
                if (menuTitlesArrayId == 0) {
                    continue;
                }

                String[] titles = context.getResources().getStringArray(menuTitlesArrayId);
                if (titles[0] == null || !titles[0].equals(key)) {
                    continue;
                }

                if (title == null) {
                    // Uses index i of defaultMenus, which matches index i of menus because
                    // registerMenu appends both under the same key.
                    Menu defaultMenu = defaultMenus.valueAt(i);
                    MenuItem defaultCloneForItem = defaultMenu.findItem(item.getItemId());
                    if (defaultCloneForItem != null) {
                        item.setTitle(defaultCloneForItem.getTitle());
                    }
                } else {
                    item.setTitle(title);
                }
            }
        }
    }

    /**
     * Items that are already hidden or disabled are left as they are. Items with a key outside the
     * known set are hidden and disabled. Known items get a fallback icon if they have none, and
     * items with no companion array are left alone. The menu is then stored along with a new copy
     * inflated from menuId, so menuId must be the menu resource the menu came from.
     */
    public void registerMenu(int menuId, Menu menu) {
        for (int j = 0; j < menu.size(); j++) {
            MenuItem item = menu.getItem(j);

            if (!item.isEnabled() || !item.isVisible()) {
                continue;
            }

            int menuTitlesArrayId = getArrayResourceId(item.getItemId());

            if (menuTitlesArrayId != 0) {
                // Only the key (first element) matters here; the config element is read later when
                // a fragment is created.
                String key = context.getResources().getStringArray(menuTitlesArrayId)[0];

                boolean isKnownModule = isKnownModule(key);
                if (isKnownModule) {
                    setIconForKey(item, key);
                } else {
                    // Fail-safe: only enable known modules
                    item.setEnabled(false);
                    item.setVisible(false);
                }
            }
        }

        // SparseArray.append falls back to put when the key is not larger than all existing ones,
        // so registering the same menu id again replaces the earlier menu.
        menus.append(menuId, menu);

        // The default copy is inflated from the resource, not cloned, so it does not reflect the
        // visibility changes made above.
        this.defaultMenus.append(menuId, new NavigationMenuBuilder(context)
                .inflate(menuId)
                .build());
    }

    /**
     * Maps an item id to the array resource of the same entry name in the app package. For
     * example, an item whose id entry name is "foo" resolves to the array named "foo", or to 0 if
     * there is none.
     */
    private int getArrayResourceId(int resourceId) {
        String resourceName = context.getResources().getResourceEntryName(resourceId);
        return context.getResources().getIdentifier(resourceName, "array", context.getPackageName());
    }

    /**
     * Each key accepted here has a case in createFragmentForKey, so registered items never carry a
     * key that would build no fragment.
     */
    private boolean isKnownModule(String key) {
        switch (key) {
            case "discover_page":
            case "map":
            case "portal_pages":
            case "community":
            case "track_recorder":
            case "search":
            case "avalanche_reports":
            case "settings":
            case "ooi_details":
            case "snippets":
            case "project_baskets":
            case "submenu":
            case "web_page":
            case "category_tree":
            case "content_types":
                return true;
            default:
                return false;
        }
    }

    /**
     * An icon already set on the item, for example from the menu XML, takes priority over the
     * key-based fallback.
     */
    private void setIconForKey(MenuItem item, String key) {
        Drawable existingIcon = item.getIcon();
        if (existingIcon != null) {
            return;
        }

        int iconResourceId = getIconResource(key);

        if (iconResourceId != 0) {
            item.setIcon(iconResourceId);
        }
    }

    /**
     * Only four keys have a fallback icon; 0 means none, and setIconForKey then leaves the item
     * without one.
     */
    private int getIconResource(String menuIdentifier) {
        switch (menuIdentifier) {
            case "map":
                return R.drawable.ic_main_menu_map;
            case "track_recorder":
                return R.drawable.ic_main_menu_record;
            case "discover_page":
                return R.drawable.ic_main_menu_marker;
            case "community":
                return R.drawable.ic_main_menu_user;
            default:
                return 0;
        }
    }

    /**
     * Returns null for null or empty input, and for input that makes Jackson throw IOException.
     * Valid JSON that is not an object makes the cast throw ClassCastException, which is not
     * caught here.
     */
    private ObjectNode parseJson(String json) {
        if (json != null && !json.isEmpty()) {
            try {
                return (ObjectNode) new ObjectMapper().readTree(json);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Searches menus in ascending id order and uses the first one that contains the item id. The
     * second array element, when present, becomes the module's config.
     */
    @SuppressWarnings({ "IfCanBeSwitch", "WeakerAccess" })
    @Nullable
    public ModuleFragment createFragmentForItemId(int itemId) {
        for (int i = 0; i < this.menus.size(); i++) {
            MenuItem item = this.menus.valueAt(i).findItem(itemId);
            if (item != null) {
                int menuTitlesArrayId = getArrayResourceId(item.getItemId());

                if (menuTitlesArrayId != 0) {
                    String[] values = context.getResources().getStringArray(menuTitlesArrayId);
                    // An item whose array has only one element gets a null config, and each module
                    // branch then falls back to its defaults.
                    return createFragmentForItem(item, values[0], values.length > 1 ? parseJson(values[1]) : null);
                }
            }
        }

        return null;
    }

    /**
     * Returns false when the bottom bar menu has not been registered yet.
     */
    public boolean isBottomBarItemId(int itemId) {
        Menu bottomBarMenu = menus.get(R.menu.appbuilder__menu__bottom_bar);
        if (bottomBarMenu != null) {
            return bottomBarMenu.findItem(itemId) != null;
        }

        return false;
    }

    /**
     * Returns an integer array of size two, indicating the drawable ids of the
     * images to be used as icons for this menu item in the navigation bar.
     * An array index of zero corresponds to the default icon, whereas an index
     * of one corresponds to the selected icon.
     *
     * @param item The {@code MenuItem} for which resource names are searched.
     */
    private int[] getMenuIconResources(MenuItem item) {
        // Find containing menu
        String menuKey = null;
        Menu menu = null;

        Menu bottomBarMenu = menus.get(R.menu.appbuilder__menu__bottom_bar);
        Menu mainMenu = menus.get(R.menu.appbuilder__menu__main);
        Menu activitiesMenu = menus.get(R.menu.appbuilder__menu__activities);

        // HashMap gives no set iteration order, so if an item id were in more than one of these
        // menus, which menu wins is not defined.
        Map<String, Menu> appbuilderMenus = new HashMap<>();
        appbuilderMenus.put("bottom_bar", bottomBarMenu);
        appbuilderMenus.put("main", mainMenu);
        appbuilderMenus.put("activities", activitiesMenu);

        for (Map.Entry<String, Menu> entry : appbuilderMenus.entrySet()) {
            String key = entry.getKey();
            Menu appbuilderMenu = entry.getValue();
            // The null check skips menu types that were never registered instead of failing.
            for (int i = 0; appbuilderMenu != null && i < appbuilderMenu.size(); i++) {
                if (appbuilderMenu.getItem(i).getItemId() == item.getItemId()) {
                    menuKey = key;
                    menu = appbuilderMenu;
                    break;
                }
            }
            if (menu != null) {
                break;
            }
        }

        // Find the icons of the containing menu item
        if (menuKey != null) {
            // The icon name is built from the menu name and the item's position. For example, the
            // third item (i = 2) of the bottom bar looks up "menu__bottom_bar__2__icon" and
            // "menu__bottom_bar__2__icon_selected".
            for (int i = 0, resourceId; i < menu.size(); i++) {
                if (menu.getItem(i).getItemId() == item.getItemId()) {
                    String resourceName = "menu__".concat(menuKey).concat("__").concat(Integer.toString(i)).concat("__icon");
                    resourceId = ResourceUtils.id(context, resourceName, "drawable");

                    resourceName = resourceName.concat("_selected");
                    int selectedResourceId = ResourceUtils.id(context, resourceName, "drawable");

                    // Both ids are returned even when zero; the caller stores only the non-zero
                    // ones.
                    return new int[] { resourceId, selectedResourceId };
                }
            }
        }

        return null;
    }

    /**
     * Builds the module from the item's current displayed title (which setItemTitle may have
     * changed), then adds the bottom-bar flag and optional icon ids to the fragment's own argument
     * bundle.
     */
    @SuppressWarnings("WeakerAccess")
    private ModuleFragment createFragmentForItem(MenuItem item, String key, JsonNode externalConfig) {
        // Check if item associated with config is part of drawer menu or bottom navigation
        boolean isBottomBarItem = isBottomBarItemId(item.getItemId());

        ModuleFragment moduleFragment = createFragmentForKey(item.getTitle().toString(), key, externalConfig, isBottomBarItem);

        // Every returning branch of createFragmentForKey attaches an argument bundle, and the
        // extra keys below rely on that.
        Bundle arguments = moduleFragment.getArguments();
        if (arguments == null) {
            throw new IllegalStateException("lookupFragment must create a fragment with arguments");
        }

        // Store whether the item is from the bottom bar menu
        arguments.putBoolean("module_is_bottom_bar_item", isBottomBarItem);

        // Store the optional icons for this module item
        int[] iconResourceIds = getMenuIconResources(item);
        // Zero ids are not stored, so the fragment sees these keys missing rather than set to 0.
        if (iconResourceIds != null && iconResourceIds[0] != 0) {
            arguments.putInt("module_menu_item_icon", iconResourceIds[0]);
        }
        if (iconResourceIds != null && iconResourceIds[1] != 0) {
            arguments.putInt("module_menu_item_icon_selected", iconResourceIds[1]);
        }

        moduleFragment.setArguments(arguments);

        return moduleFragment;
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    private ModuleFragment createFragmentForKey(final String title, final String key, JsonNode externalConfig, final boolean isBottomBarItem) {
        Bundle args = new Bundle();
        args.putString("module_title", title);
        ModuleFragment moduleFragment;

        switch (key) {
            case "web_page":
                // The URL comes from config "url" and defaults to empty. A drawer item whose URL
                // yields an intent becomes a ForwardIntentFragment carrying that intent.
                // Bottom-bar items, and URLs where IntentFactory returns null, open in a WebView
                // instead.
                String url = "";
                if (externalConfig != null) {
                    url = externalConfig.path("url").asText("");
                }

                Intent intent = IntentFactory.createUrlIntent(context, url);

                if (intent != null && !isBottomBarItem) {
                    ForwardIntentFragment forward = new ForwardIntentFragment();
                    args.putParcelable("intent", intent);
                    forward.setArguments(args);
                    return forward;
                } else {
                    moduleFragment = new WebViewModuleFragment();
                    args.putString("url", url);
                }
                break;
            case "discover_page":
                moduleFragment = new DiscoverPageModuleFragment();
                break;

            // Each entry of config "items" must be an object with textual "type" and "name". It is
            // built recursively as a non-bottom-bar module from its "config", and only the class
            // and arguments of that fragment are kept. Entries with unknown types return null and
            // are dropped.
            case "submenu":
                // Wrap the configured sub-items as menu items of a MenuFragment
                List<MenuFragment.Item> menuItems = new ArrayList<>();
                JsonNode items = null;

                if (externalConfig != null) {
                    items = externalConfig.path("items");
                }

                // path never returns null, so a missing "items" becomes a missing node that
                // iterates as empty and yields an empty submenu.
                if (items != null) {
                    for (JsonNode jsonNode : items) {
                        if (jsonNode.isObject() && jsonNode.path("type").isTextual() && jsonNode.path("name").isTextual()) {
                            String type = jsonNode.path("type").textValue();
                            String name = jsonNode.path("name").textValue();

                            ModuleFragment fragment = createFragmentForKey(name, type, jsonNode.path("config"), false);
                            if (fragment != null) {
                                menuItems.add(MenuFragment.createItem(name, null, fragment.getClass(), fragment.getArguments(), true));
                            }
                        }
                    }
                }

                args.putParcelableArray("items", menuItems.toArray(new MenuFragment.Item[menuItems.size()]));

                MenuFragment menuFragment = new MenuFragment();
                menuFragment.setArguments(args);

                return menuFragment;
            // IDs come from config "object_ids" (get may return null, giving an empty list). The
            // factory's arguments are merged into args, so the title is kept and, for duplicate
            // keys, the factory's values win.
            case "snippets":
                Set<MapListModuleFragment.NavigationItem> navigationItems = parseViewModes(externalConfig);
                JsonNode ids = null;

                if (externalConfig != null) {
                    ids = externalConfig.get("object_ids");
                }

                List<String> objectIds = new ArrayList<>();
                if (ids != null) {
                    for (JsonNode node : ids) {
                        objectIds.add(node.asText());
                    }
                }

                MapListModuleFragment frag = MapListModuleFragment.newInstance(
                        title,
                        false,
                        navigationItems.toArray(new MapListModuleFragment.NavigationItem[0]),
                        SnippetListFragment.newInstance().setDataSourceFromList(objectIds));

                args.putAll(frag.getArguments());
                frag.setArguments(args);
                return frag;
            // Uses the same merge pattern: the factory's arguments are added on top of the title
            // bundle and then reattached.
            case "track_recorder":
                TrackRecorderFragment trackRecorderFrag = TrackRecorderFragment.newInstance(context);
                args.putAll(trackRecorderFrag.getArguments());
                trackRecorderFrag.setArguments(args);
                return trackRecorderFrag;
            // Config "parameters" must be an array; the validating mapper converts it to Parameter
            // objects and null entries are dropped. MULTI_VALUE parameters are added as values,
            // and every other parameter is passed to set.
            case "search":
                Set<MapListModuleFragment.NavigationItem> nav = parseViewModes(externalConfig);
                JsonNode parameters = null;

                if (externalConfig != null) {
                    parameters = externalConfig.path("parameters");
                }

                FilterQueryX.Builder filterBuilder = FilterQueryX.builder();

                if (parameters != null && parameters.isArray()) {
                    List<Parameter> list = ObjectMappers.getSharedValidatingMapper().convertValue(parameters, new TypeReference<List<Parameter>>() {
                    });

                    if (list != null) {
                        CollectionUtils.removeNulls(list);
                        for (Parameter p : list) {
                            if (p.getType() == Parameter.Type.MULTI_VALUE) {
                                filterBuilder.addMultiValueParameterValue(p.getName(), p.getValue());
                            } else {
                                filterBuilder.set(p.getName(), p.getValue());
                            }
                        }
                    }
                }

                FilterQueryX filterQuery = filterBuilder.build();
                MapListModuleFragment.NavigationItem[] _nav = nav.toArray(new MapListModuleFragment.NavigationItem[0]);

                // The map controller is used only if the callback hands it over synchronously
                // inside fetchMapBox; if it arrives later, the list is still empty here and null
                // is passed.
                List<MapBoxFragment.MapBoxController> mapController = new ArrayList<>();
                callback.fetchMapBox(mapController::add);

                MapSearchFragment searchFragment = com.zendelix.showcase.framework.navigation.AppNavigationUtils.createSearchModuleFragment(
                        !mapController.isEmpty() ? mapController.get(0) : null,
                        filterQuery,
                        _nav);

                args.putAll(searchFragment.getArguments());
                searchFragment.setArguments(args);

                return searchFragment;
            // Lists avalanche reports from a default query with no action menus. View modes are
            // stored only when the config names at least one of map or list.
            case "avalanche_reports":
                Set<MapListModuleFragment.NavigationItem> viewItems = parseViewModes(externalConfig);

                SnippetListFragment.SnippetListBuilder snippetListFragment = SnippetListFragment.newInstance()
                        .setDataSourceFromAvalancheQuery(AvalancheReportQuery.builder().build(), 2500)
                        .setActionMenus(new int[] {});

                args.putAll(snippetListFragment.toBundle());

                if (viewItems != null && !viewItems.isEmpty()) {
                    MapListModuleFragment.putNavigationItems(args, "navigation_view_items", viewItems);
                }

                MapListModuleFragment mapListModuleFragment = new MapListModuleFragment();
                mapListModuleFragment.setArguments(args);

                return mapListModuleFragment;
            // Map, settings and community modules take only the title bundle, merged with any
            // arguments their factory created.
            case "map":
                MapSearchFragment mapSearchFragment = MapSearchFragment.newInstance();

                args.putAll(mapSearchFragment.getArguments());
                mapSearchFragment.setArguments(args);

                return mapSearchFragment;
            case "settings":
                SettingsCallbackFragment settingsFragment = new SettingsCallbackFragment();
                settingsFragment.setArguments(args);

                return settingsFragment;
            case "community":
                MyPageModuleFragment userPageFragment = new MyPageModuleFragment();
                userPageFragment.setArguments(args);

                return userPageFragment;
            // Lists portal pages in insertion order, keyed by localized titles, so two pages with
            // identical titles would collapse into one entry. Image handling appears only when
            // community is enabled, and three commerce pages only when purchases are available.
            case "portal_pages":
                OAX oax = new OAX(context);

                Map<String, ProjectModuleX.PortalPage> portalPages = new LinkedHashMap<>();
                portalPages.put(context.getString(R.string.menu_imprint), ProjectModuleX.PortalPage.IMPRINT);
                portalPages.put(context.getString(R.string.menu_privacy), ProjectModuleX.PortalPage.PRIVACY);
                portalPages.put(context.getString(R.string.menu_terms_and_conditions), ProjectModuleX.PortalPage.TERMS_AND_CONDITIONS);
                portalPages.put(context.getString(R.string.menu_map_copyright), ProjectModuleX.PortalPage.MAP_COPYRIGHT);

                if (context.getResources().getBoolean(R.bool.community__enabled)) {
                    portalPages.put(context.getString(R.string.menu_image_handling), ProjectModuleX.PortalPage.IMAGE_HANDLING);
                }

                if (PurchaseSettings.purchasesAvailable(context)) {
                    portalPages.put(context.getString(R.string.menu_customer_information), ProjectModuleX.PortalPage.CUSTOMER_INFORMATION);
                    portalPages.put(context.getString(R.string.menu_right_of_revocation), ProjectModuleX.PortalPage.RIGHT_OF_REVOCATION);
                    portalPages.put(context.getString(R.string.menu_terms_of_payment), ProjectModuleX.PortalPage.TERMS_OF_PAYMENT);
                }

                List<MenuFragment.Item> portalMenuItems = new ArrayList<>();

                for (Map.Entry<String, ProjectModuleX.PortalPage> entry : portalPages.entrySet()) {
                    Bundle destinationExtra = new Bundle();
                    // Each URL is computed once here, so the OAX instance is only needed while
                    // this loop runs and is cancelled after the menu is built.
                    destinationExtra.putString("url", oax.projectX().portalPageUrl(entry.getValue()));

                    // The privacy page opens in its own fragment type; all other pages open as
                    // plain web page modules.
                    if (entry.getValue() == ProjectModuleX.PortalPage.PRIVACY) {
                        portalMenuItems.add(MenuFragment.createItem(entry.getKey(), null, PrivacyPageFragment.class, destinationExtra, false));
                    } else {
                        portalMenuItems.add(MenuFragment.createItem(entry.getKey(), null, WebViewModuleFragment.class, destinationExtra, false));
                    }
                }

                args.putParcelableArray("items", portalMenuItems.toArray(new MenuFragment.Item[portalMenuItems.size()]));

                MenuFragment portalMenuFragment = new MenuFragment();
                portalMenuFragment.setArguments(args);

                oax.cancel();

                return portalMenuFragment;
            // The selection comes from config "selection". A missing node gives "", and a null
            // config skips parsing entirely. When there is no selection or it does not resolve,
            // RECOMMENDED is used. The list always shows in list mode only.
            case "project_baskets":
                final ProjectBasketsQuery.Selection selection;

                String selectionString = null;
                if (externalConfig != null) {
                    final JsonNode selectionNode = externalConfig.path("selection");

                    if (selectionNode != null) {
                        selectionString = selectionNode.asText("");
                    }
                }

                if (selectionString != null) {
                    selection = ProjectBasketsQuery.Selection.from(selectionString);
                } else {
                    selection = null;
                }

                // Default to RECOMMENDED if there is no selection set
                final ProjectBasketsQuery.Selection defaultSelection = selection != null ? selection : ProjectBasketsQuery.Selection.RECOMMENDED;

                final ProjectBasketsQuery.ProjectBasketsQueryBuilder builder = ProjectBasketsQuery.builder().selection(defaultSelection);

                final Set<MapListModuleFragment.NavigationItem> viewModes = new LinkedHashSet<>(); // List mode only
                viewModes.add(MapListModuleFragment.NavigationItem.LIST);

                final ProjectBasketsQuery builtQuery = builder.build();

                final SnippetListFragment.SnippetListBuilder listFragment = SnippetListFragment.newInstance()
                        .setDataSourceFromProjectBaskets(builtQuery)
                        .setActionMenus(new int[0]);

                args.putAll(listFragment.toBundle());

                MapListModuleFragment.putNavigationItems(args, "navigation_view_items", viewModes);

                final MapListModuleFragment basketsFragment = new MapListModuleFragment();
                basketsFragment.setArguments(args);

                return basketsFragment;
            case "content_types":
                ContentTypesModuleFragment contentTypesModuleFragment = ContentTypesModuleFragment.newInstance();
                contentTypesModuleFragment.setArguments(args);

                return contentTypesModuleFragment;
            // Each entry of config "categories" needs textual "ooi_type" and "id". The type is
            // converted to OoiType through the shared mapper, and entries missing either field, or
            // whose type converts to null, are skipped. Order is kept.
            case "category_tree":
                JsonNode categories = null;

                if (externalConfig != null) {
                    categories = externalConfig.path("categories");
                }

                List<Pair<OoiType, String>> categoryTuples = new ArrayList<>();
                if (categories != null) {
                    ObjectMapper mapper = ObjectMappers.getSharedMapper();

                    for (JsonNode jsonNode : categories) {
                        String path = jsonNode.path("ooi_type").asText(null);
                        String categoryId = jsonNode.path("id").asText(null);

                        if (path != null && categoryId != null) {
                            OoiType ooiType = mapper.convertValue(path, OoiType.class);

                            if (ooiType != null) {
                                categoryTuples.add(Pair.create(ooiType, categoryId));
                            }
                        }
                    }
                }

                CategoryTreeModuleFragment categoryTreeFragment = new CategoryTreeModuleFragment();
                CategoryTreeModuleFragment.putCategories(args, categoryTuples);
                categoryTreeFragment.setArguments(args);

                return categoryTreeFragment;
            // A missing config or "object_id" gives the literal id "unknown" instead of leaving
            // the argument unset.
            case "ooi_details":
                String objectId = "unknown";
                if (externalConfig != null) {
                    objectId = externalConfig.path("object_id").asText("unknown");
                }

                args.putString("ooi_id", objectId);

                DetailPageFragment detailPageFragment = new DetailPageFragment();
                detailPageFragment.setArguments(args);

                return detailPageFragment;

            // Unknown keys produce no fragment; submenu entries rely on this to drop entries with
            // unsupported types.
            default:
                return null;

        }

        // Only reached by discover_page and the WebView case of web_page, which set no arguments
        // in their own branches.
        moduleFragment.setArguments(args);

        return moduleFragment;
    }

    /**
     * Reads config "views" as an array and maps each entry, case-insensitively, to MAP or LIST,
     * ignoring anything else. The set keeps first-seen order without duplicates, so
     * ["List","map","LIST"] gives [LIST, MAP]. It is never null, and is empty when "views" is
     * missing or not an array.
     */
    @NonNull
    private static Set<MapListModuleFragment.NavigationItem> parseViewModes(@Nullable JsonNode externalConfig) {
        JsonNode views = null;
        if (externalConfig != null) {
            views = externalConfig.path("views");
        }

        Set<MapListModuleFragment.NavigationItem> navigationItems = new LinkedHashSet<>();
        if (views != null && views.isArray()) {
            for (JsonNode node : views) {
                String name = node.asText(null);

                if (name != null && name.equalsIgnoreCase("map")) {
                    navigationItems.add(MapListModuleFragment.NavigationItem.MAP);
                } else if (name != null && name.equalsIgnoreCase("list")) {
                    navigationItems.add(MapListModuleFragment.NavigationItem.LIST);
                }
            }
        }

        return navigationItems;
    }
}
