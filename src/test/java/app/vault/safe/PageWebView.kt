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
        val deadline = System.currentTimeMillis() + 120_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            PageWebView.scripts.firstOrNull { it.startsWith(prefix) }?.let {
                val rest = it.removePrefix(prefix).removeSuffix(")")
                return Reply(rest.startsWith("true"), rest.substringAfter(", "))
            }
            Thread.sleep(5)
        }
        throw AssertionError("no reply to $method")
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
