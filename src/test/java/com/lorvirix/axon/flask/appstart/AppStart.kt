/*
 * Boots the whole app under Robolectric, with native graphics so the screen it reaches can be
 * drawn, and reports what that screen shows. The server starts before the activity because the
 * first-run flow calls it. runFirstRunFlow then drives the main looper until navigation settles,
 * and texts walks the window's views to list the visible text. The finally block stops both the
 * server and Koin, so neither carries into a later run in the same JVM.
 */
package com.lorvirix.axon.flask.appstart

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.lorvirix.axon.flask.ui.nav.NavActivity
import com.lorvirix.stub.server.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import com.lorvirix.testutil.FakeAndroidKeyStore
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start (README): the server stand-in with its data file, then the app from its manifest
 * with NavActivity's launcher intent; the main looper runs the first-run flow, then the texts of the
 * screen it reaches are printed and the screen is saved as a PNG (-Dappstart.png, default
 * target/app-start.png). Not a test: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // The key store and the manifest providers must be in place before the activity is built,
        // just as AppRule sets them up for the tests.
        FakeAndroidKeyStore.install()
        startManifestProviders()
        val server = StubServer().start()
        try {
            println("Server stand-in on ${server.orgUrl()} (data: ${server.dataFile})")
            val context = RuntimeEnvironment.getApplication()
            // If the package manager knows no launcher entry, an explicit launcher intent for
            // NavActivity is used instead.
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, NavActivity::class.java)
            val activity = Robolectric.buildActivity(NavActivity::class.java, intent).setup().get()
            val screen = runFirstRunFlow(activity)
            println("Screen: $screen")
            val root = activity.window.decorView
            texts(root).forEach { println("  $it") }
            val png = File(System.getProperty("appstart.png", "target/app-start.png"))
            png.absoluteFile.parentFile.mkdirs()
            // createBitmap rejects a size of 0, and an unlaid view can be 0 wide or high, so each
            // side is at least one pixel.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved ${png.absolutePath}")
        } finally {
            server.stop()
            stopKoin()
        }
    }

    /**
     * Walks depth-first, so texts come out in view order. An invisible or gone group hides all its
     * children, and blank texts are dropped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
