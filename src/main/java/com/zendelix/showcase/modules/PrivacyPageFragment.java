package com.zendelix.showcase.modules;

/**
 * The portal's privacy page (menu key "portal_pages"), a web page module of its own type.
 */
public class PrivacyPageFragment extends WebViewModuleFragment {
}
