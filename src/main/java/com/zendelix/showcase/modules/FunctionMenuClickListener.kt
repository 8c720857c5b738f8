/*
 * Adapts a Kotlin lambda to a Toolbar menu click listener, returning whatever the lambda returns
 * for each clicked item.
 */
package com.zendelix.showcase.modules

import android.view.MenuItem
import androidx.appcompat.widget.Toolbar

internal class FunctionMenuClickListener(private val action: (MenuItem) -> Boolean) : Toolbar.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return action(item)
    }
}
