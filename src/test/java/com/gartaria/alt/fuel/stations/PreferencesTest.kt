/*
 * Checks two pieces against the default preferences and plain strings. The first is the launch
 * counter: each call counts a launch, the first four count as early, and the day is marked. The
 * second is the list converters, which write JSON and read null or broken JSON as null.
 */
package com.gartaria.alt.fuel.stations

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PreferencesTest : AppTestBase() {
    @Test
    fun firstFourLaunchesCountAsTheFirstFewAndTheDayIsRecorded() {
        assertFalse(Preferences.wasLaunchCountIncrementedToday(app))
        // Five calls in a row give true four times and then false, so the fifth launch is the
        // first past the early ones.
        assertEquals(listOf(true, true, true, true, false), (1..5).map { Preferences.isFirstFewLaunches(app) })
        assertTrue(Preferences.wasLaunchCountIncrementedToday(app))
        assertEquals(5, prefs.getInt("launchCount", 0))
    }

    @Test
    fun convertersStoreListsAsJsonAndReadNullOrMalformedJsonAsNull() {
        val converters = Converters()
        assertEquals("[\"350\",\"700\"]", converters.fromList(listOf("350", "700")))
        assertEquals(listOf("350", "700"), converters.fromString("[\"350\",\"700\"]"))
        assertEquals("null", converters.fromList(null))
        // Round trip of null: fromList writes the literal JSON text null, and fromString reads
        // that text back as a null list.
        assertNull(converters.fromString("null"))
        assertNull(converters.fromString(null))
        assertNull(converters.fromString("[\"350\","))
    }
}
