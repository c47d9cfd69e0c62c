/*
 * Serves as the authentication step of an autofill response. It rebuilds a Form from the launching
 * intent's extras and unlocks the vault with a password prompt if needed. It then returns the
 * built response to the autofill framework under EXTRA_AUTHENTICATION_RESULT. Cancelling the
 * prompt returns RESULT_CANCELED, and a failed unlock keeps the prompt open with the error
 * message.
 */
package app.vault.safe

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager

class AutofillAuth : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = Engine.of(this)
        // API 33 added a typed getParcelableExtra, and older releases only have the untyped one,
        // hence the suppression.
        @Suppress("DEPRECATION")
        fun <T : Parcelable> Intent.part(key: String, clazz: Class<T>): T? =
            if (Build.VERSION.SDK_INT >= 33) getParcelableExtra(key, clazz) else getParcelableExtra(key)

        val form = Form(
            intent.part("user", AutofillId::class.java),
            intent.part("pass", AutofillId::class.java),
            intent.getStringExtra("domain") ?: "",
            intent.getStringExtra("pkg") ?: "",
            null, null
        )

        // An already unlocked vault skips the prompt and answers at once.
        if (!engine.vault.locked) { finishWith(engine, form); return }

        Unlock.show(
            this, "Откройте хранилище", form.domain.ifEmpty { form.pkg },
            { setResult(RESULT_CANCELED); finish() },
            { password, fail ->
                engine.unlock(password) { r ->
                    val e = r.exceptionOrNull()
                    if (e == null) finishWith(engine, form) else fail(e.message ?: "Неверный пароль")
                }
            }
        )
    }

    private fun finishWith(engine: Engine, form: Form) {
        val response = VaultAutofill.build(this, engine, form)
        setResult(RESULT_OK, Intent().putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, response))
        finish()
    }
}
