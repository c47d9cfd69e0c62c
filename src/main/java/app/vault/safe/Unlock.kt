/*
 * Builds the master-password sheet in code: card replaces the activity's content with a dimmed
 * scrim that holds a rounded panel, and button styles filled or outlined actions. show assembles
 * the title, password field, error line, and submit and cancel buttons. It hands the typed
 * password to the caller's submit callback and ignores repeat taps until that callback's done
 * function runs.
 */
package app.vault.safe

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/** The shared "enter your master password" sheet. */
object Unlock {
    /**
     * Converts density-independent pixels to physical pixels, truncating the result; at density
     * 2.75, 24 dp gives 66 px.
     */
    private fun dp(a: Activity, v: Int) = (v * a.resources.displayMetrics.density).toInt()

    fun card(a: Activity, title: String, subtitle: String): LinearLayout {
        // FLAG_SECURE keeps the sheet out of screenshots and off non-secure displays. It is set on
        // every call, before the content is replaced.
        a.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        val root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 24), dp(a, 24), dp(a, 24), dp(a, 20))
            background = GradientDrawable().apply { setColor(Color.parseColor("#1E2028")); cornerRadius = dp(a, 28).toFloat() }
        }
        root.addView(TextView(a).apply { text = title; textSize = 22f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD })
        root.addView(TextView(a).apply {
            text = subtitle; textSize = 15f; setTextColor(Color.parseColor("#B8BCC8"))
            setPadding(0, dp(a, 4), 0, dp(a, 14))
        })
        val scrim = LinearLayout(a).apply {
            gravity = Gravity.CENTER; setPadding(dp(a, 20), dp(a, 20), dp(a, 20), dp(a, 20))
            setBackgroundColor(Color.parseColor("#99000000")); addView(root, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        // setContentView replaces whatever the activity showed, so card must run before any views
        // are added. Callers append to the returned inner panel, not to the scrim.
        a.setContentView(scrim); return root
    }

    fun button(a: Activity, text: String, filled: Boolean, onClick: () -> Unit): Button =
        Button(a).apply {
            this.text = text; isAllCaps = false; textSize = 16f
            setTextColor(if (filled) Color.WHITE else Color.parseColor("#9DB8FF"))
            background = GradientDrawable().apply {
                setColor(if (filled) Color.parseColor("#3A66E0") else Color.TRANSPARENT); cornerRadius = dp(a, 26).toFloat()
            }
            setOnClickListener { onClick() }
            // Buttons are full width, 52 dp tall and spaced 8 dp apart.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(a, 52)).apply { topMargin = dp(a, 8) }
        }

    /** Render the password sheet. [submit] receives the typed password and a [done] callback
     *  that re-enables the submit button and shows the given message. */
    fun show(a: Activity, title: String, subtitle: String, onCancel: () -> Unit,
             submit: (pwd: String, done: (error: String) -> Unit) -> Unit) {
        val root = card(a, title, subtitle)
        val pwd = EditText(a).apply {
            hint = "Мастер-пароль"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setTextColor(Color.WHITE); setHintTextColor(Color.parseColor("#8A8E99"))
            textSize = 17f; setPadding(dp(a, 18), 0, dp(a, 18), 0)
            background = GradientDrawable().apply { setColor(Color.parseColor("#2C2F3A")); cornerRadius = dp(a, 18).toFloat() }
        }
        root.addView(pwd, LinearLayout.LayoutParams(MATCH_PARENT, dp(a, 56)))
        val err = TextView(a).apply { setTextColor(Color.parseColor("#FF6B6B")); textSize = 14f; setPadding(dp(a, 4), dp(a, 8), 0, 0) }
        root.addView(err)
        // busy blocks a second submit while the first is pending. Only the done callback clears
        // it, so a caller that never calls done leaves the button inert.
        var busy = false
        root.addView(button(a, "Открыть", true) {
            // Taps with an empty field are ignored and show no error.
            if (busy || pwd.text.isEmpty()) return@button
            busy = true; err.text = ""
            // done both re-enables submit and writes msg into the error line; an empty msg just
            // clears it.
            submit(pwd.text.toString()) { msg -> busy = false; err.text = msg }
        })
        // onCancel is attached directly with no busy check, so cancel still works while a submit
        // is pending.
        root.addView(button(a, "Отмена", false, onCancel))
        pwd.requestFocus()
    }
}
