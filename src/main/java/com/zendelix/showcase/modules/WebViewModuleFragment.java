package com.zendelix.showcase.modules;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.mountnpass.R;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.views.LoadingStateView;

import java.util.HashSet;
import java.util.Set;

/**
 * A module that shows the web page of its "url" argument; {@link #shouldOverrideUrlLoading} decides
 * what a link does.
 */
public class WebViewModuleFragment extends ModuleFragment {

  /** The sessions (e.g. "community") the web views' cookies hold, shared by all web modules. */
  private static final Set<String> SESSION_STORE = new HashSet<>();

  @Nullable
  private WebView webView;
  @Nullable
  private LoadingStateView loadingStateView;

  /** A web page module for the url, titled with the title (none for null). */
  public static WebViewModuleFragment webPage(@Nullable String url, @Nullable String title) {
    Bundle arguments = new Bundle();
    arguments.putString("url", url);
    if (title != null) {
      arguments.putString("module_title", title);
    }
    WebViewModuleFragment fragment = new WebViewModuleFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  protected Set<String> getSessionStore() {
    return SESSION_STORE;
  }

  @Nullable
  protected WebView getWebView() {
    return webView;
  }

  /**
   * Returns true when the link is taken care of (the view then does not load it). By default a
   * link opens as a new module on top.
   */
  protected boolean shouldOverrideUrlLoading(String url) {
    if (getFragmentNavigator() == null) {
      return false;
    }
    getFragmentNavigator().navigateTo(createNewInstance(url), null);
    return true;
  }

  /** A new module of this kind for the url; subclasses keep their own arguments. */
  protected WebViewModuleFragment createNewInstance(@Nullable String url) {
    return webPage(url, getArguments() != null ? getArguments().getString("module_title") : null);
  }

  public void loadUrl(@Nullable String url) {
    if (webView != null && url != null) {
      webView.loadUrl(url);
    }
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container);
    setupToolbar((Toolbar) holder.findView(R.id.toolbar));
    loadingStateView = holder.findView(R.id.loading_state);

    webView = new WebView(requireContext());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return WebViewModuleFragment.this.shouldOverrideUrlLoading(request.getUrl().toString());
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if (loadingStateView != null) {
          loadingStateView.setState(LoadingStateView.LoadingState.IDLE);
        }
      }
    });
    ((ViewGroup) holder.findView(R.id.fragment_container)).addView(webView);

    if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else if (getArguments() != null && getArguments().getString("url") != null) {
      loadingStateView.setState(LoadingStateView.LoadingState.BUSY);
      loadUrl(getArguments().getString("url"));
    }
    onViewAttached(holder.getContainerView());
    return holder.getContainerView();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    if (webView != null) {
      webView.saveState(outState);
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    if (webView != null) {
      webView.destroy();
      webView = null;
    }
  }
}
