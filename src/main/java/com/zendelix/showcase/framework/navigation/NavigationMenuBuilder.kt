package com.zendelix.showcase.framework.navigation

import android.annotation.SuppressLint
import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import androidx.annotation.MenuRes
import androidx.appcompat.view.menu.MenuBuilder

/** Builds a detached [Menu] from a menu resource, without an activity or a toolbar. */
class NavigationMenuBuilder(private val context: Context) {

    @MenuRes
    private var menuRes = 0

    fun inflate(@MenuRes menuRes: Int): NavigationMenuBuilder = apply { this.menuRes = menuRes }

    @SuppressLint("RestrictedApi")
    fun build(): Menu = MenuBuilder(context).also { if (menuRes != 0) MenuInflater(context).inflate(menuRes, it) }
}
