/*
 * Describes what an empty list shows and travels as a Parcelable inside fragment arguments. The
 * Builder collects the values and build copies them into an immutable object; bind then fills the
 * empty-state views. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.zendelix.showcase.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.zendelix.mountnpass.R;
import com.zendelix.showcase.framework.TextViewUtils;

/**
 * What an empty list shows: an icon, a title, a message and an optional button that opens the
 * module named by its action.
 */
public class EmptyStateBuilder implements Parcelable {

    /**
     * 0 stands for no icon, and bind then hides the icon view.
     */
    @DrawableRes
    private final int icon;
    @Nullable
    private final String title;
    @Nullable
    private final String message;
    @Nullable
    private final String buttonText;
    @Nullable
    private final String buttonAction;

    private EmptyStateBuilder(Builder builder) {
        icon = builder.icon;
        title = builder.title;
        message = builder.message;
        buttonText = builder.buttonText;
        buttonAction = builder.buttonAction;
    }

    /**
     * Fields are read in the order writeToParcel writes them: icon, title, message, button text,
     * button action.
     */
    private EmptyStateBuilder(Parcel in) {
        icon = in.readInt();
        title = in.readString();
        message = in.readString();
        buttonText = in.readString();
        buttonAction = in.readString();
    }

    public static Builder builder() {
        return new Builder();
    }

    @Nullable
    public String getButtonAction() {
        return buttonAction;
    }

    /**
     * Fills the empty view (layout view_empty_state); the button shows only with a text and an
     * action, and its clicks go to the listener.
     */
    public void bind(View emptyView, @Nullable View.OnClickListener buttonListener) {
        ImageView iconView = emptyView.findViewById(R.id.empty_state_icon);
        // A nonzero icon is shown; 0 hides the icon view.
        if (icon != 0) {
            iconView.setImageResource(icon);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }
        // A null title or message hides its text view.
        TextViewUtils.setTextOrHide(emptyView.findViewById(R.id.empty_state_title), title);
        TextViewUtils.setTextOrHide(emptyView.findViewById(R.id.empty_state_message), message);
        TextView button = emptyView.findViewById(R.id.empty_state_button);
        // Both values are needed: a text without an action, or an action without a text, hides the
        // button.
        if (buttonText != null && buttonAction != null) {
            button.setText(buttonText);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(buttonListener);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here has to match the Parcel constructor; a swap would put strings into the
        // wrong fields.
        dest.writeInt(icon);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(buttonText);
        dest.writeString(buttonAction);
    }

    /**
     * Parcelable requires this static CREATOR so the object can be rebuilt from arguments.
     */
    public static final Creator<EmptyStateBuilder> CREATOR = new Creator<EmptyStateBuilder>() {
        @Override
        public EmptyStateBuilder createFromParcel(Parcel in) {
            return new EmptyStateBuilder(in);
        }

        @Override
        public EmptyStateBuilder[] newArray(int size) {
            return new EmptyStateBuilder[size];
        }
    };

    /**
     * Unset values stay 0 or null, which bind treats as "hide".
     */
    public static class Builder {
        private int icon;
        private String title;
        private String message;
        private String buttonText;
        private String buttonAction;

        public Builder icon(@DrawableRes int icon) {
            this.icon = icon;
            return this;
        }

        public Builder title(@Nullable String title) {
            this.title = title;
            return this;
        }

        public Builder message(@Nullable String message) {
            this.message = message;
            return this;
        }

        public Builder buttonText(@Nullable String buttonText) {
            this.buttonText = buttonText;
            return this;
        }

        /**
         * The key of the module the button opens (e.g. "discover_page").
         */
        public Builder buttonAction(@Nullable String buttonAction) {
            this.buttonAction = buttonAction;
            return this;
        }

        /**
         * Values are copied at build time, so later builder calls do not change an object already
         * built.
         */
        public EmptyStateBuilder build() {
            return new EmptyStateBuilder(this);
        }
    }
}
