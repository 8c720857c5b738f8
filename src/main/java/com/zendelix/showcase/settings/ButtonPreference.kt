/*
 * Binds the preference's title and a separate click listener onto the button of its own layout.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.zendelix.mountnpass.R

/**
 * A preference drawn as a button showing its title; clicks go to the button listener.
 */
class ButtonPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Preference(context, attrs) {

    private var buttonClickListener: View.OnClickListener? = null

    init {
        layoutResource = R.layout.preference_button
    }

    fun setOnButtonClickListener(listener: View.OnClickListener?) {
        buttonClickListener = listener
        // Asks the list to rebind, so the new listener reaches a button that is already shown.
        notifyChanged()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(R.id.preference_button) as? Button)?.apply {
            text = title
            setOnClickListener(buttonClickListener)
        }
    }
}
