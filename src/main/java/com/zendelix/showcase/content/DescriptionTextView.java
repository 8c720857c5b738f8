package com.zendelix.showcase.content;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.zendelix.mountnpass.R;

/**
 * A description text that ends with "read more" when a longer text exists; a tap on it then opens
 * the longer text.
 */
public class DescriptionTextView extends AppCompatTextView {

    public DescriptionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param listener           opens the full text
     * @param hasMore            whether a longer text exists
     * @param showPremiumBadge   whether the premium badge goes after the text
     */
    public void setupReadMore(@Nullable OnClickListener listener, boolean hasMore, boolean showPremiumBadge) {
        if (hasMore) {
            SpannableStringBuilder text = new SpannableStringBuilder(getText()).append("\n");
            int start = text.length();
            text.append(getContext().getString(R.string.read_more));
            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.customer_colors__group_b)),
                    start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(text);
        }
        setOnClickListener(hasMore ? listener : null);
        setClickable(hasMore);
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, showPremiumBadge ? R.drawable.ic_pro_app_bar_24dp : 0, 0);
    }
}
