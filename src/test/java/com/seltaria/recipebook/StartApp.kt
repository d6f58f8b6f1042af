/*
 * Launches the app through its MAIN/LAUNCHER activity under Robolectric with native graphics,
 * prints every visible text on screen and saves the window as a PNG. The launcher is found by
 * querying the package, and single() fails if none or several activities match. AppHost.start()
 * runs before the activity is built, just as it does in the tests' setUp.
 */
package com.seltaria.recipebook

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The README's start command (not part of the test run): starts the app the way Android does,
 * prints the texts on screen and saves a screenshot to target/home-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
        AppHost.start()
        val activity = Robolectric.buildActivity(Class.forName(launcher) as Class<android.app.Activity>, launch).setup().get()
        // Twenty rounds of a 100 ms sleep followed by draining the main looper give background
        // work about two seconds to post its results before the screen is read.
        repeat(20) { Thread.sleep(100); ShadowLooper.idleMainLooper() }
        val root = activity.window.decorView
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative, so the file lands in the working directory.
        val file = File("home-screen.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $file")
    }

    private fun printTexts(view: View) {
        // Hidden and gone views are skipped together with all of their children. Visible ones are
        // walked depth-first in child order.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
