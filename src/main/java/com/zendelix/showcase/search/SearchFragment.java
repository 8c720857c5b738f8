/*
 * Wraps a SearchToolbar in a fragment whose theme, hint and arrow-only mode come from the
 * arguments bundle built by newInstance. Toolbar callbacks come back through SearchToolbarListener
 * and are passed to the bound Listener, either as Action events (open, close, menu) or as changed
 * and submitted query text. Voice input starts the platform speech recognizer, and its first
 * result is written back into the toolbar. Submitted text is first offered to DeveloperSettings as
 * a command, and a handled command never reaches the listener. The public control methods change
 * the toolbar directly and do nothing while it does not exist.
 */
package com.zendelix.showcase.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;

import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.mountnpass.R;
import com.zendelix.showcase.DeveloperSettings;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.views.SearchToolbar;

import java.util.List;

@SuppressWarnings("unused")
public class SearchFragment extends BaseFragment implements SearchToolbar.SearchToolbarListener {

    /**
     * Values sent to Listener.onAction: OPEN from onSearchStarted, CLOSE from onSearchStopped and
     * MENU from onBackRequested.
     */
    public enum Action {
        OPEN,
        CLOSE,
        MENU
    }

    /**
     * Every use checks this for null, so the fragment still runs when no listener is bound.
     */
    @BaseFragment.FragmentBinding
    private Listener listener;

    public interface Listener {

        void onAction(SearchFragment fragment, Action action);

        void onQueryTextSubmit(SearchFragment fragment, String query);

        void onQueryTextChange(SearchFragment fragment, String query);

        /**
         * The default returns false, so toolbar menu clicks count as unhandled unless the listener
         * overrides this.
         */
        default boolean onMenuItemSelected(MenuItem item) {
            return false;
        }
    }

    /**
     * Assigned in onCreateView and null before then, which is why each public method checks it
     * first.
     */
    private SearchToolbar toolbar;

    private boolean arrowOnly;

    /**
     * Shorthand that always uses the light theme (darkTheme false).
     */
    public static SearchFragment newInstance(String hint, boolean arrowOnly) {
        return newInstance(hint, arrowOnly, false);
    }

    public static SearchFragment newInstance(String hint, boolean arrowOnly, boolean darkTheme) {
        Bundle arguments = new Bundle();
        // A null hint leaves the key absent, so onCreateView keeps the toolbar's own hint instead
        // of setting an empty one.
        if (hint != null) {
            arguments.putString("hint", hint);
        }
        arguments.putBoolean("arrow_only", arrowOnly);
        arguments.putBoolean("dark_theme", darkTheme);

        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arrow-only is the default both with no arguments and when the key is missing.
        arrowOnly = true;

        if (getArguments() != null) {
            arrowOnly = getArguments().getBoolean("arrow_only", true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        boolean darkTheme = (getArguments() != null && getArguments().getBoolean("dark_theme", false));
        int themeId = (darkTheme ? R.style.AppThemeDark : com.zendelix.sdk.R.style.AppTheme);
        // The inflater is cloned with a ContextThemeWrapper, so the layout takes the chosen style
        // whatever theme the host uses.
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_search, inflater.cloneInContext(new ContextThemeWrapper(inflater.getContext(), themeId)), container);

        toolbar = (SearchToolbar) holder.findView(R.id.search_view);
        toolbar.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Only ever turns arrow-only on; when false the toolbar keeps its own default.
        if (arrowOnly) {
            toolbar.setArrowOnly(true);
        }

        if (getArguments() != null && getArguments().containsKey("hint")) {
            toolbar.setHint(getArguments().getString("hint", ""));
        }

        toolbar.setDarkTheme(darkTheme);
        toolbar.setListener(this);

        return holder.getContainerView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results for this fragment's own request code are used; a cancelled
        // recognition is ignored.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE &&
                resultCode == Activity.RESULT_OK) {
            // Hand the first recognition result to the toolbar.
            final List<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (matches != null && matches.size() > 0) {
                String query = matches.get(0);
                if (!TextUtils.isEmpty(query)) {
                    // Posting to a Handler defers the toolbar update until after this callback has
                    // returned, instead of running it during result delivery.
                    new Handler().post(() -> submitQuery(query));
                }
            }
        }
    }

    private void submitQuery(String query) {
        toolbar.setText(query, true);
    }

    @Override
    public void onVoiceInputRequested() {
        startVoiceSearch();
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        // Returns false when no listener is bound.
        return listener != null && listener.onMenuItemSelected(item);
    }

    // Use an integer constant for the activity result's request code.
    // It must be greater than or equal to 0.
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 12;

    /**
     * Starts an activity for performing a voice search
     */
    private void startVoiceSearch() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.talk_now));
        // With at most one result requested, onActivityResult reads index 0 of the matches list.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard before pausing; skipped when the view is already gone.
        InputMethodManager inputManager = (InputMethodManager) requireActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputManager != null && getView() != null) {
            inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

        super.onPause();
    }

    @Override
    public void onSearchStopped() {
        // CLOSE is sent only while resumed, so a search that stops during pause or teardown raises
        // no action.
        if (isResumed() && listener != null) {
            listener.onAction(this, Action.CLOSE);
        }
    }

    @Override
    public void onQueryChanged(String query) {
        // Queries that DeveloperSettings treats as empty are dropped. Every other text change is
        // reported to the listener as a changed query.
        if (DeveloperSettings.isEmptyQuery(query)) {
            return;
        }

        if (listener != null) {
            listener.onQueryTextChange(this, query);
        }
    }

    @Override
    public void onQuerySubmitted(String query) {
        // A query that the developer settings handle as a command is consumed: the toolbar
        // collapses, its text is cleared, and the listener never sees the query.
        DeveloperSettings developerSettings = OAApplication.getDeveloperSettings(getContext());
        if (developerSettings != null && developerSettings.handleDeveloperCommand(query)) {
            collapseToolbar();
            toolbar.setText("", false);
        }
        else if (listener != null) {
            listener.onQueryTextSubmit(this, query);
        }
    }

    @Override
    public void onBackRequested() {
        if (listener != null) {
            listener.onAction(this, Action.MENU);
        }
    }

    @Override
    public void onSearchStarted() {
        // OPEN also needs the state not yet saved, so no open action is raised after
        // onSaveInstanceState.
        if (isResumed() && !isStateSaved() && listener != null) {
            listener.onAction(this, Action.OPEN);
        }
    }

    /**
     * Inflates the given menu resource into the toolbar; does nothing before the view exists.
     */
    public void setHintResource(int menuResId) {
        if (toolbar != null) {
            toolbar.inflateMenu(menuResId);
        }
    }

    public void clearQuery() {
        if (toolbar != null) {
            toolbar.clearSearch();
        }
    }

    public void collapseToolbar() {
        // isToolbarExpanded already checks for null, so toolbar is non-null inside this branch.
        if (isToolbarExpanded()) {
            toolbar.clearSearchFocus();
        }
    }

    public void setProgressVisible(boolean visible) {
        if (toolbar != null) {
            toolbar.setProgressVisible(visible);
        }
    }

    public boolean hasText() {
        CharSequence text = toolbar != null ? toolbar.getText() : null;
        // False when there is no toolbar yet or its text is empty.
        return text != null && text.length() > 0;
    }

    public void setQueryText(String text) {
        if (toolbar != null) {
            if (!arrowOnly) {
                toolbar.setArrowOnly(true);
            }
            toolbar.setText(text, false);
        }
    }

    public void expandToolbar() {
        if (toolbar != null) {
            // For a fragment not created arrow-only, this switches the toolbar out of arrow-only
            // mode before its text is emptied.
            if (!arrowOnly) {
                toolbar.setArrowOnly(false);
            }

            toolbar.setText("", false);
        }
    }

    public void resetToolbar() {
        if (toolbar != null) {
            toolbar.clearMenu();
        }
    }

    public boolean isToolbarExpanded() {
        // False before the view exists.
        return toolbar != null && toolbar.isSearchActive();
    }
}
