/*
 * Starts the app the way a launcher would, resolving the activity from the manifest's launcher
 * intent rather than naming it. It then waits for the map to get markers and prints a text picture
 * of the screen: the title, every visible control with text or a click handler, the options menu,
 * each marker's station name, position and hue, and any dialog still showing. main runs it through
 * JUnit and turns the outcome into the process exit code.
 */
package com.gartaria.alt.fuel.stations

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.system.exitProcess

/**
 * The start: Robolectric hosts the app as Android would, starting the launcher activity through
 * its launcher intent, and this prints what the screen then shows. Not a test; the README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() fails the run unless exactly one activity answers the launcher intent.
        val activityInfo = context.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        // Sets the resolved class on the intent, so the activity receives the same explicit intent
        // a launcher would send.
        launcher.setClassName(activityInfo.packageName, activityInfo.name)
        // The launcher activity is taken to be MainActivity, and the map lookup below relies on
        // its layout.
        val activity = Robolectric.buildActivity(Class.forName(activityInfo.name) as Class<MainActivity>, launcher)
            .setup().get()
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        // Polls for up to 500 rounds with 20 ms sleeps, so about ten seconds plus idling time.
        // Each round runs the queued main-thread work, which also delivers the posted map
        // callback. The loop stops once any marker exists; if none appears, it prints whatever is
        // there.
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (map?.markers?.isNotEmpty() == true) break
            Thread.sleep(20)
        }
        println("Title: ${activity.title}")
        println("Controls:")
        printControls(activity.window.decorView, "  ")
        // A PopupMenu's menu serves as an empty Menu for the activity to fill as it would its
        // options menu; the anchor is null because the popup is never shown.
        val menu = PopupMenu(activity, null).menu.also { activity.onCreateOptionsMenu(it) }
        println("Options menu: " + (0 until menu.size()).joinToString { menu.getItem(it).title })
        val markers = map?.markers.orEmpty()
        println("Markers on the map (${markers.size}):")
        for (marker in markers) {
            // The name is read from the info window the app's adapter builds for the marker; the
            // !! assume that an adapter and contents exist.
            val name = map!!.infoWindowAdapter!!.getInfoContents(marker)!!.findViewById<TextView>(R.id.stationName).text
            println("  $name at ${marker.position.latitude}, ${marker.position.longitude}, hue ${marker.options.icon?.hue}")
        }
        // Only the newest dialog is checked, and only if it is still showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let {
            println("Dialog on top:")
            printControls(it.window!!.decorView, "  ")
        }
    }

    private fun printControls(view: View, indent: String) {
        // A view that is not visible is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        // Empty TextView text falls back to the content description, which may itself be null.
        val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() } ?: view.contentDescription
        // Views with neither text nor a click handler are not printed, but their children are
        // still visited below.
        if (text != null || view.isClickable) {
            // Views without an id (View.NO_ID is -1) print no id name.
            val id = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
            println("$indent${view.javaClass.simpleName} $id ${text ?: ""}".trimEnd())
        }
        // Children print at the same indent, so the listing is flat rather than a tree.
        if (view is ViewGroup) (0 until view.childCount).forEach { printControls(view.getChildAt(it), indent) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs the single test above and prints each failure's stack trace; the exit code is 0
            // on success and 1 on any failure.
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
