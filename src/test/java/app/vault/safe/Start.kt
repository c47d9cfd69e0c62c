package app.vault.safe

import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import com.google.mlkit.common.internal.MlKitInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start here: MainActivity in Robolectric, with each line of standard input, `method {json}`,
 * handed to its bridge as the page would; every script sent to the page is printed as it comes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class Start {
    @Test
    fun run() {
        PageWebView.echo = true
        // Android starts the manifest's content providers before any activity; Robolectric does not.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "app.vault.safe.mlkitinitprovider")
        val page = PageDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val lines = LinkedBlockingQueue<Result<String>>()
        thread { System.`in`.bufferedReader().forEachLine { lines.put(Result.success(it)) }; lines.put(Result.failure(Exception())) }
        while (true) {
            val next = lines.poll(50, TimeUnit.MILLISECONDS)
            shadowOf(Looper.getMainLooper()).idle()
            val line = (next ?: continue).getOrNull()?.trim() ?: break
            if (line.isEmpty()) continue
            page.call(line.substringBefore(' '), line.substringAfter(' ', "{}"))
        }
    }
}
