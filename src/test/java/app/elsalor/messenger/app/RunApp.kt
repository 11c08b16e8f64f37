package app.elsalor.messenger.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import app.elsalor.messenger.stubs.keystore.SoftwareAndroidKeyStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Not a test: starts the app's launcher activity (from AndroidManifest.xml) in Robolectric and keeps
 * its main looper running, writing a screenshot of the window to target/run/ every second.
 * It matches none of Surefire's default test-name patterns, so `mvn test` skips it; run it, with the
 * replacement server (stubs/server) listening, as
 *   mvn test -Dtest=RunApp -Delsalor.server=http://127.0.0.1:8787 [-Dapp.seconds=30]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun run() {
        SoftwareAndroidKeyStore.install()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no MAIN/LAUNCHER activity in the manifest")
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<out Activity>
        println("RunApp: starting ${activityClass.name} in ${app.javaClass.name}, server ${System.getProperty("elsalor.server") ?: "(built-in URLs)"}")
        val controller = Robolectric.buildActivity(activityClass, launch).setup()
        val seconds = System.getProperty("app.seconds", "5").toLong()
        val out = File("target/run").apply { mkdirs() }
        val frameMs = 16L
        val start = System.nanoTime()
        var shot = 0
        while (System.nanoTime() - start < seconds * 1_000_000_000L) {
            ShadowLooper.idleMainLooper(frameMs, TimeUnit.MILLISECONDS)
            Thread.sleep(frameMs)
            if ((System.nanoTime() - start) / 1_000_000_000L >= shot) {
                val view = controller.get().window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(out, "frame-%03d.png".format(shot)).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                shot++
            }
        }
        println("RunApp: ran ${seconds}s, wrote $shot screenshots to ${out.absolutePath}")
        controller.pause().stop().destroy()
    }
}
