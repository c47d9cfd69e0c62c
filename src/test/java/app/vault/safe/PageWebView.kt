package app.vault.safe

import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** WebView shadow that keeps (and, for the start, prints) every script that MainActivity sends to its page. */
@Implements(WebView::class)
class PageWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        if (echo) println(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = CopyOnWriteArrayList<String>()
        var echo = false
    }
}

/** Runs the main looper until [check] holds. */
fun until(what: String, check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 120_000
    while (!check()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("timed out: $what")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Plays the page's part: calls the `VaultAndroid` bridge of [activity] as the page's JavaScript does. */
class PageDriver(activity: MainActivity) {
    class Reply(val ok: Boolean, val value: String)

    private val web = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as WebView
    private val bridge = shadowOf(web).getJavascriptInterface("VaultAndroid")
    private var id = 0

    /** Hands the call to the bridge and runs the main looper until its reply arrives. */
    fun call(method: String, args: String = "{}"): Reply {
        val n = ++id
        bridge.javaClass.getMethod("call", Int::class.java, String::class.java, String::class.java).invoke(bridge, n, method, args)
        val prefix = "window.__vaultReply($n, "
        until("reply to $method") { PageWebView.scripts.any { it.startsWith(prefix) } }
        val rest = PageWebView.scripts.first { it.startsWith(prefix) }.removePrefix(prefix).removeSuffix(")")
        return Reply(rest.startsWith("true"), rest.substringAfter(", "))
    }

    /** The value of a successful reply; a failed one throws with its message. */
    fun ok(method: String, args: String = "{}"): String =
        call(method, args).also { if (!it.ok) throw AssertionError("$method failed: ${it.value}") }.value

    /** The message of a failed reply. */
    fun fail(method: String, args: String = "{}"): String =
        call(method, args).also { if (it.ok) throw AssertionError("$method succeeded: ${it.value}") }.value

    /** The last state that MainActivity pushed to the page. */
    fun state(): JSONObject = JSONObject(PageWebView.scripts.last { it.startsWith("window.__vault && ") }
        .substringAfter("\"state\", ").removeSuffix(")"))
}
