/*
 * Answers Android autofill fill and save requests from the vault. A fill request reads the newest
 * view structure into a Form. Screens belonging to this app, screens with no password field, and
 * the case of no vault all get a null response. A locked vault gets an unlock prompt; otherwise
 * build offers matching logins. A save request reads the form the same way, then either replaces
 * the password of a matching login or adds a new login, with the vault write queued on the main
 * thread.
 */
package app.vault.safe

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.service.autofill.AutofillService
import android.service.autofill.Dataset
import android.service.autofill.FillCallback
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.SaveCallback
import android.service.autofill.SaveInfo
import android.service.autofill.SaveRequest
import android.view.autofill.AutofillValue

import org.json.JSONObject

class VaultAutofill : AutofillService() {
    /**
     * Vault writes from onSaveRequest are posted to this main-looper handler, and the save
     * callback is answered once the write has succeeded or failed.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onFillRequest(request: FillRequest, signal: CancellationSignal, callback: FillCallback) {
        // Only the newest fill context is read, which is the structure of the screen being filled
        // now.
        val structure = request.fillContexts.last().structure
        val form = Form.parse(structure)
        // A null response means nothing is offered. The app's own package is skipped, so its own
        // fields are never filled, and forms without a password field are ignored.
        if (form == null || form.pkg == packageName || form.password == null) { callback.onSuccess(null); return }
        val engine = Engine.of(this)
        if (!engine.vault.exists) { callback.onSuccess(null); return }
        // Entries cannot be read while locked, so the response is only an authentication prompt
        // over form.ids that launches AutofillAuth with the form data as extras.
        // FLAG_CANCEL_CURRENT replaces an earlier intent with request code 7, and FLAG_MUTABLE
        // lets the framework add its own extras.
        if (engine.vault.locked) {
            val authIntent = PendingIntent.getActivity(
                this, 7,
                Intent(this, AutofillAuth::class.java)
                    .putExtra("domain", form.domain).putExtra("pkg", form.pkg)
                    .putExtra("user", form.username).putExtra("pass", form.password),
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            val response = FillResponse.Builder()
                .setAuthentication(form.ids, authIntent.intentSender,
                    Presentation.of(this, "Youwarden", "Нажмите, чтобы открыть хранилище"))
                .build()
            callback.onSuccess(response); return
        }
        // build returns null when no response can be built, and that null is passed on as no
        // suggestions.
        val response = build(this, engine, form)
        callback.onSuccess(response)
    }

    override fun onSaveRequest(request: SaveRequest, callback: SaveCallback) {
        // A missing context, structure or parse result all end up as form == null.
        val form = request.fillContexts.lastOrNull()?.structure?.let { Form.parse(it) }
        val user = form?.userText?.trim().orEmpty()
        val pass = form?.passText.orEmpty()
        // Nothing is stored without a password, but success is still reported.
        if (form == null || pass.isEmpty()) { callback.onSuccess(); return }
        val engine = Engine.of(this)
        if (engine.vault.locked) {
            callback.onFailure("Хранилище закрыто: откройте Youwarden и сохраните вручную"); return
        }
        main.post { runCatching {
            val logins = engine.vault.list()
            // A login for the same domain or package whose user matches case-insensitively is
            // updated, so a stored "Alice" is overwritten when "alice" is typed.
            val match = Match.logins(logins, form.domain, form.pkg).firstOrNull {
                it.optString("user").equals(user, ignoreCase = true) }
            if (match != null) engine.save(match.put("pass", pass))
            else {
                // A new entry is titled by its domain, or else by the app label, falling back to
                // the package name if the lookup throws.
                val label = if (form.domain.isNotEmpty()) form.domain
                    else runCatching {
                        packageManager.getApplicationLabel(
                            packageManager.getApplicationInfo(form.pkg, 0)).toString() }.getOrDefault(form.pkg)
                engine.save(JSONObject().put("t", "login").put("title", label)
                    .put("user", user).put("pass", pass)
                    .put("url", if (form.domain.isNotEmpty()) "https://${form.domain}" else "androidapp://${form.pkg}"))
            }
        }.onSuccess { callback.onSuccess() }.onFailure { callback.onFailure(it.message ?: "Ошибка") } }
    }

    companion object {
        /**
         * Up to five logins, in the order Match.logins gives them, each fill only the username and
         * password fields the form actually has. The list entry shows the login's title, or else
         * the domain or package, with a placeholder when the user is empty.
         */
        fun build(context: Context, engine: Engine, form: Form): FillResponse? {
            val builder = FillResponse.Builder()
            for (login in Match.logins(engine.vault.list(), form.domain, form.pkg).take(5)) {
                val dataset = Dataset.Builder(Presentation.of(context, login.optString("title").ifEmpty {
                    form.domain.ifEmpty { form.pkg } }, login.optString("user").ifEmpty { "без логина" }))
                form.username?.let { dataset.setValue(it, AutofillValue.forText(login.optString("user"))) }
                form.password?.let { dataset.setValue(it, AutofillValue.forText(login.optString("pass"))) }
                builder.addDataset(dataset.build())
            }
            // SaveInfo is added only when there is a password field. Its flag asks for the save
            // prompt once all tracked views have gone, for example after leaving the login screen.
            val save = form.password?.let { SaveInfo.Builder(
                SaveInfo.SAVE_DATA_TYPE_PASSWORD or SaveInfo.SAVE_DATA_TYPE_USERNAME, form.ids)
                .setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE).build() }
            if (save != null) builder.setSaveInfo(save)
            // пустой ответ (без наборов и SaveInfo) не собирается
            return runCatching { builder.build() }.getOrNull()
        }
    }
}
