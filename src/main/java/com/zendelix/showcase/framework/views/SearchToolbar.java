/*
 * Builds a search bar from a text field, a navigation icon that animates between menu and back
 * arrow, a trailing clear or microphone icon, a progress bar and an embedded Toolbar for menu
 * items. Focus on the text field drives the search state: gaining focus shows the keyboard, turns
 * the icon into a back arrow and reports onSearchStarted, and losing focus reverses each step.
 * refreshState works out from progress visibility, search state and text length whether the clear
 * icon, the microphone or the menu shows, and it runs after each change to those inputs. Events go
 * to a single SearchToolbarListener that may be null, and arrowOnly survives state restoration
 * through SavedState.
 */
package com.zendelix.showcase.framework.views;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Property;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;

import com.zendelix.framework.utils.DisplayUtils;
import com.zendelix.mountnpass.R;

import java.util.List;

public class SearchToolbar extends RelativeLayout {

    private ImageView navigationIcon;
    private ArrowDrawable arrowDrawable;

    private ImageView additionalIcon;

    private SearchToolbarEditText searchEditText;
    private ProgressBar progressBar;
    private Toolbar toolbar;

    /**
     * True exactly while the text field has focus, since only onFocusChanged sets it.
     */
    private boolean searchActive;
    /**
     * Tracks whether the keyboard is taken to be open during a search, so onEditTextKeyPreIme can
     * treat the first back press differently from the second.
     */
    private boolean focused;
    /**
     * Computed once in init, so a recognizer installed later is not noticed by this view.
     */
    private boolean voiceAvailable;

    /**
     * When set, the icon stays a back arrow whether or not the search has focus.
     */
    private boolean arrowOnly;

    private SearchToolbarListener listener;

    public SearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_search_toolbar, this);
        toolbar = (Toolbar) findViewById(R.id.internal_toolbar);

        // Animates the visibility changes that refreshState makes on the children.
        setLayoutTransition(new LayoutTransition());

        // A clickable view consumes its touch events, so taps on empty parts of the bar do not
        // reach views behind it.
        setClickable(true);

        Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(voiceIntent, 0);
        // Voice input counts as available when at least one activity resolves the speech
        // recognition intent.
        voiceAvailable = activities != null && activities.size() > 0;

        searchActive = false;
        focused = false;
        arrowOnly = false;

        navigationIcon = (ImageView) findViewById(R.id.image_navigation);
        additionalIcon = (ImageView) findViewById(R.id.image_additional);

        searchEditText = (SearchToolbarEditText) findViewById(R.id.search_edit_text);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        arrowDrawable = new ArrowDrawable(context);
        // Reads the theme's toolbar icon color, which is 0 when the theme lacks the attribute.
        TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.theme_toolbar_icon_color });
        int defaultColor = a.getColor(0, 0);
        arrowDrawable.setColor(defaultColor);
        a.recycle();

        // The arrow's measurements are given in dp and converted to pixels for the drawable.
        arrowDrawable.setBarThickness(DisplayUtils.dpToPx(context, 1.9f));
        arrowDrawable.setBarLength(DisplayUtils.dpToPx(context, 18.0f));
        arrowDrawable.setGapSize(DisplayUtils.dpToPx(context, 3.1f));
        navigationIcon.setImageDrawable(arrowDrawable);
        navigationIcon.setContentDescription(getContext().getString(R.string.accessibility_menu));

        navigationIcon.setOnClickListener(this::onNavigationClick);
        additionalIcon.setOnClickListener(this::onAdditionalClick);

        searchEditText.setEllipsize(TextUtils.TruncateAt.END);

        searchEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_search_24dp, 0, 0, 0);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every text change, including setText and clearSearch, so the listener
                // also sees changes made by code.
                refreshState();

                if (listener != null)
                    listener.onQueryChanged(charSequence.toString());

            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        searchEditText.setOnEditorActionListener(this::onEditorAction);
        searchEditText.setOnFocusChangeListener(this::onFocusChanged);
        searchEditText.setOnTouchListener(this::onTouch);
        searchEditText.setOnKeyPreImeListener(this::onEditTextKeyPreIme);

        // With empty text and no focus, this first refresh hides both the clear and microphone
        // icons.
        refreshState();

        if (attrs != null) {
            TypedArray b = context.obtainStyledAttributes(attrs, new int[] {
                    android.R.attr.hint
            });

            // An android:hint given in XML replaces the hint from the inflated layout.
            String hint = b.getString(0);
            if (hint != null) {
                searchEditText.setHint(hint);
            }

            b.recycle();
        }
    }

    /**
     * During a search, clearing focus runs onFocusChanged(false), which ends the search; otherwise
     * the listener is asked to go back.
     */
    private void onNavigationClick(View v) {
        if (searchActive) {
            clearSearchFocus();
        } else {
            if (listener != null) {
                listener.onBackRequested();
            }
        }
    }

    /**
     * While the menu toolbar is visible the extra icon is invisible, so clicks are ignored; the
     * other branches follow the same tests refreshState used to choose the icon.
     */
    private void onAdditionalClick(View v) {
        if (toolbar.getVisibility() == View.VISIBLE) {
            return;
        } else if (shouldShowClear()) {
            clearSearch();
        } else if (shouldShowVoice()) {
            if (listener != null) {
                listener.onVoiceInputRequested();
            }
        }
    }

    /**
     * Four IME actions count as a submission and are consumed by returning true; any other action
     * is left to the default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO
                || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
            if (listener != null) {
                listener.onQuerySubmitted(v.getText().toString());
            }
            return true;
        }

        return false;
    }

    /**
     * This is where the search starts and stops: keyboard first, then the icon, then the flags,
     * then the listener, and finally refreshState, so the refresh sees the new searchActive value.
     */
    private void onFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

            // With arrowOnly set, the icon is already a back arrow and stays that way in both
            // directions.
            if (!arrowOnly) {
                arrowDrawable.animateToBack();
                navigationIcon.setContentDescription(getContext().getString(R.string.back));
            }

            searchActive = true;
            focused = true;

            if (listener != null) {
                listener.onSearchStarted();
            }
        } else {
            if (!arrowOnly) {
                arrowDrawable.animateToMenu();
                navigationIcon.setContentDescription(getContext().getString(R.string.accessibility_menu));
            }

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }

            searchActive = false;
            focused = false;

            if (listener != null) {
                listener.onSearchStopped();
            }
        }

        refreshState();
    }

    /**
     * A touch while searching marks the keyboard as open again, so the next back press only closes
     * it. On release, performClick is called for accessibility, and returning false lets the text
     * field still handle the touch.
     */
    private boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (searchActive) {
                    focused = true;
                }
                break;

            case MotionEvent.ACTION_UP:
                v.performClick();
                break;
        }
        return false;
    }

    /**
     * During a focused search, the first back release only clears focused and returns false, so
     * the keyboard closes normally. A second release clears focus and consumes the event, but only
     * if the bar's corner is on screen. Outside a search the event is never consumed.
     */
    private boolean onEditTextKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (searchActive) {
                // The first back press only closes the keyboard
                if (focused) {
                    focused = false;
                } else if (isVisibleOnScreen()) {
                    clearSearchFocus();
                    return true;
                }
            }
        }
        return false;
    }

    public void setImeOptions(int options) {
        if (searchEditText != null) {
            searchEditText.setImeOptions(options);
        }
    }

    public void setDarkTheme(boolean isDarkTheme) {
        if (isDarkTheme) {
            searchEditText.setHintTextColor(getResources().getColor(R.color.oa_gray_9f));
            searchEditText.setTextColor(getResources().getColor(R.color.oa_white));
        } else {
            // Keeps the RGB of the app bar text color and replaces its alpha with 0x80, so
            // 0xFF112233 becomes 0x80112233, about half opacity, for the hint.
            searchEditText.setHintTextColor(getResources().getColor(R.color.customer_colors__app_bar_text) & 0x00ffffff | 0x80000000);
            searchEditText.setTextColor(getResources().getColor(R.color.customer_colors__app_bar_text));
        }
    }

    /**
     * Checks only the view's top-left corner against the display size, not its whole area.
     */
    private boolean isVisibleOnScreen() {
        int[] originalPos = new int[2];
        getLocationOnScreen(originalPos);
        int height = getResources().getDisplayMetrics().heightPixels;
        int width = getResources().getDisplayMetrics().widthPixels;
        return (originalPos[0] >= 0 && originalPos[0] <= width) && (originalPos[1] >= 0 && originalPos[1] <= height);
    }

    /**
     * The clear and microphone icons exclude each other by text length, and both stay hidden while
     * progress is shown.
     */
    private boolean shouldShowClear() {
        return progressBar.getVisibility() == View.GONE && searchActive && searchEditText.length() > 0;
    }

    private boolean shouldShowVoice() {
        return progressBar.getVisibility() == View.GONE && searchActive && searchEditText.length() == 0;
    }

    /**
     * Menu items show only while the progress bar is hidden and the menu has at least one visible
     * item.
     */
    private boolean hasMenuItems() {
        return progressBar.getVisibility() == View.GONE && toolbar.getMenu() != null && toolbar.getMenu().hasVisibleItems();
    }

    public void inflateMenu(int menuId) {
        // Clearing first makes the new menu replace the old items instead of adding to them.
        if (toolbar.getMenu() != null) {
            toolbar.getMenu().clear();
        }

        toolbar.inflateMenu(menuId);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClick);
        refreshState();
    }

    private boolean onMenuItemClick(MenuItem item) {
        // Reports the item as unhandled when no listener is set.
        return listener != null && listener.onMenuItemSelected(item);
    }

    public void clearMenu() {
        if (toolbar.getMenu() != null) {
            toolbar.getMenu().clear();
        }
        refreshState();
    }

    private void refreshState() {
        if (shouldShowClear()) {
            toolbar.setVisibility(View.INVISIBLE);
            // In the clear and microphone branches the toolbar is made invisible so the extra icon
            // takes its place.
            additionalIcon.setVisibility(VISIBLE);
            additionalIcon.setImageResource(R.drawable.ic_clear_24dp);
            additionalIcon.setContentDescription(getContext().getString(R.string.clear_all));
        } else if (shouldShowVoice()) {
            toolbar.setVisibility(View.INVISIBLE);
            additionalIcon.setImageResource(R.drawable.ic_mic_24dp);
            additionalIcon.setContentDescription(getContext().getString(R.string.voice_input));
            additionalIcon.setVisibility(voiceAvailable ? VISIBLE : INVISIBLE);
        } else {
            // Reached when progress is showing, no search is active, or neither icon applies; the
            // menu then shows only if hasMenuItems allows it.
            additionalIcon.setVisibility(INVISIBLE);
            if (hasMenuItems()) {
                toolbar.setVisibility(View.VISIBLE);
            } else {
                toolbar.setVisibility(View.INVISIBLE);
            }
        }

        // When the extra icon is hidden, the progress bar is shifted by that icon's width to sit
        // in its slot; before the first layout that width is 0.
        progressBar.setTranslationX(additionalIcon.getVisibility() == View.INVISIBLE ? additionalIcon.getWidth() : 0);
    }

    public void setArrowOnly(boolean arrowOnly) {
        this.arrowOnly = arrowOnly;

        // The icon is a back arrow if either arrowOnly is set or a search is running, and a menu
        // icon only when neither holds.
        if (arrowOnly || searchActive) {
            arrowDrawable.animateToBack();
            navigationIcon.setContentDescription(getContext().getString(R.string.back));
        } else {
            arrowDrawable.animateToMenu();
            navigationIcon.setContentDescription(getContext().getString(R.string.accessibility_menu));
        }

        refreshState();
    }

    public void setHint(String hint) {
        searchEditText.setHint(hint);
    }

    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
        refreshState();
    }

    /**
     * Gaining focus leads to onFocusChanged, which starts the search and shows the keyboard.
     */
    public void requestSearchFocus() {
        searchEditText.requestFocus();
    }

    public void clearSearchFocus() {
        searchEditText.clearFocus();
    }

    public boolean isSearchActive() {
        return searchActive;
    }

    /**
     * The text watcher still reports onQueryChanged with an empty string, but onQuerySubmitted is
     * not called.
     */
    public void clearSearch() {
        setText("", false);
        refreshState();
    }

    /**
     * notifyListeners controls only onQuerySubmitted; onQueryChanged fires through the text
     * watcher either way.
     */
    public void setText(String text, boolean notifyListeners) {
        searchEditText.setText(text);
        if (notifyListeners) {
            if (listener != null) {
                listener.onQuerySubmitted(text);
            }
        }
    }

    public CharSequence getText() {
        return searchEditText.getText();
    }

    public void setListener(SearchToolbarListener searchToolbarListener) {
        this.listener = searchToolbarListener;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superParcelable = super.onSaveInstanceState();
        // Only arrowOnly is added to the superclass state; searchActive and focused are not saved.
        SavedState savedState = new SavedState(superParcelable);
        savedState.arrowOnly = arrowOnly;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState savedState = (SavedState) state;
        // setArrowOnly also sets the icon and refreshes the layout, so the restored value takes
        // effect at once.
        setArrowOnly(savedState.arrowOnly);
        super.onRestoreInstanceState(savedState.getSuperState());
    }

    private static class SavedState extends BaseSavedState {
        boolean arrowOnly;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads the flag as one byte, in the same order writeToParcel writes it after the
         * superclass data.
         */
        private SavedState(Parcel in) {
            super(in);
            this.arrowOnly = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeByte((byte) (this.arrowOnly ? 1 : 0));
        }

        /**
         * Parcelable needs this creator to rebuild SavedState from a parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public interface SearchToolbarListener {

        /**
         * Its return value is passed back to the Toolbar as whether the click was handled.
         */
        boolean onMenuItemSelected(MenuItem menuItem);

        void onSearchStarted();

        void onSearchStopped();

        void onQueryChanged(String query);

        void onQuerySubmitted(String query);

        void onVoiceInputRequested();

        void onBackRequested();
    }

    /**
     * A DrawerArrowDrawable whose progress runs from 0 for the menu icon to 1 for the back arrow,
     * with both directions driven by a single ObjectAnimator.
     */
    static class ArrowDrawable extends DrawerArrowDrawable {

        /**
         * Lets ObjectAnimator read and write the drawable's progress through its getter and
         * setter.
         */
        private static final Property<ArrowDrawable, Float> PROGRESS = new Property<ArrowDrawable, Float>(Float.class, "progress") {
            @Override
            public Float get(ArrowDrawable object) {
                return object.getProgress();
            }

            @Override
            public void set(ArrowDrawable object, Float value) {
                object.setProgress(value);
            }
        };

        private ObjectAnimator animator;

        ArrowDrawable(Context context) {
            super(context);
        }

        void animateToMenu() {
            // Skips the animation if the icon already rounds to the menu state and nothing is
            // animating; a running animation toward the arrow is cancelled and restarted from 1.
            if (Math.round(getProgress()) == 0 && (animator == null || !animator.isRunning())) {
                return;
            }

            // Mirroring is turned on for the way back to the menu and off in animateToBack, so
            // each direction is drawn with its own orientation.
            setVerticalMirror(true);

            if (animator != null) {
                // Cancels the previous animator so two animations do not write progress at the
                // same time.
                animator.cancel();
            }

            // Animates progress from 1 to 0 over 300 ms, easing at both ends.
            animator = ObjectAnimator.ofFloat(this, PROGRESS, 1.0f, 0.0f);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(300);
            animator.start();
        }

        void animateToBack() {
            // Skips the animation if the icon already rounds to the arrow state and nothing is
            // animating.
            if (Math.round(getProgress()) == 1 && (animator == null || !animator.isRunning())) {
                return;
            }

            setVerticalMirror(false);

            if (animator != null) {
                animator.cancel();
            }

            // Animates progress from 0 to 1 over 300 ms with the same easing as animateToMenu.
            animator = ObjectAnimator.ofFloat(this, PROGRESS, 0.0f, 1.0f);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.setDuration(300);
            animator.start();
        }
    }
}
