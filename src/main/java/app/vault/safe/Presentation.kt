package app.vault.safe

import android.content.Context
import android.widget.RemoteViews

/** Builds the two-line view used to present an autofill suggestion. */
object Presentation {
    fun of(context: Context, title: String, sub: String): RemoteViews {
        val v = RemoteViews(context.packageName, R.layout.autofill_item)
        v.setTextViewText(R.id.af_title, title)
        v.setTextViewText(R.id.af_sub, sub)
        return v
    }
}
