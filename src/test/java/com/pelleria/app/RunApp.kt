package com.pelleria.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: runs MainActivity under Robolectric against stubs/server.py, logs in as the
 * seed's cashier, prints what each screen shows and saves screenshots in target/.
 * Not a test of its own (surefire's default includes leave it out): `mvn test -Dtest=RunApp`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp : AppTest() {
    @Test
    fun run() {
        waitText("Masuk ke Kasir")
        show("login")
        login(System.getProperty("user") ?: "kasir", System.getProperty("password") ?: "kasir123")
        waitText("Toko tertutup", timeoutMs = 30_000)
        show("kasir")
    }

    private fun show(name: String) {
        println("== $name screen ==\n" + rule.onRoot().printToString())
        val window = rule.activity.window
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var done = false
        PixelCopy.request(window, bitmap, { done = true }, Handler(Looper.getMainLooper()))
        rule.waitUntil(5_000) { done }
        val file = File("target/screen-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${file.absolutePath}")
    }
}
