/*
 * Tracks a launch count and the date the count was last bumped, both in default SharedPreferences,
 * to decide whether the intro dialog should show. isFirstFewLaunches reads the count and
 * increments it as a side effect, so each call counts as a launch. wasLaunchCountIncrementedToday
 * compares the stored date string with today's.
 */
package com.gartaria.alt.fuel.stations

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Stores simple preferences as key/value fields using `SharedPreferences`.
 */
object Preferences {
    private fun getPrefs(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun isFirstFewLaunches(context: Context): Boolean {
        // The count is read before the increment, so stored counts 0 through 3 return true and 4
        // or more return false.
        val LAUNCH_COUNT_TO_PLAY_INTRO = 4
        return getAndIncrementLaunchCount(context) < LAUNCH_COUNT_TO_PLAY_INTRO
    }

    private fun getAndIncrementLaunchCount(context: Context): Int {
        val launchCount = getPrefs(context).getInt(LAUNCH_COUNT_KEY, 0)
        getPrefs(context).edit().putInt(LAUNCH_COUNT_KEY, launchCount + 1).apply()
        getPrefs(context).edit().putString(LAUNCH_DATE_KEY, todayString).apply()
        return launchCount
    }

    fun wasLaunchCountIncrementedToday(context: Context): Boolean {
        return todayString == getPrefs(context).getString(LAUNCH_DATE_KEY, "")
    }

    /**
     * Formatted in the device time zone. Locale.US keeps the digits ASCII, so stored and current
     * strings compare reliably.
     */
    private val todayString: String
        get() = SimpleDateFormat("yyyyMMdd",
                Locale.US).format(Date())

    private const val LAUNCH_COUNT_KEY = "launchCount"
    private const val LAUNCH_DATE_KEY = "launchDate"
}
