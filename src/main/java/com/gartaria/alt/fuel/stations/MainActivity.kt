package com.gartaria.alt.fuel.stations

import android.app.Activity
import android.os.Build
import android.view.Window
import android.view.WindowInsets

/**
 * From API 35 statusBarColor has no effect, so the decor view background is painted instead.
 * Insets are returned unchanged.
 */
fun Activity.setStatusBarColor(window: Window) {
    val color = getColor(R.color.colorPrimaryDark)
    if (Build.VERSION.SDK_INT >= 35) {
        window.decorView.setOnApplyWindowInsetsListener { view, insets ->
            val bars = insets.getInsets(WindowInsets.Type.statusBars())
            view.setBackgroundColor(color)
            insets
        }
    } else {
        window.statusBarColor = color
    }
}
