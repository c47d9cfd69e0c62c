/*
 * Walks every window of an autofill view structure to find a login form's username and password
 * fields, and returns their autofill ids, their current text, the page's web domain and the app's
 * package name. A nested recursive walk gathers visible text fields into Field records, tagging
 * each from autofill hints, input type bits and HTML attributes. The first password-tagged field
 * becomes the password, and a username is chosen from the tagged or preceding fields. parse
 * returns null when no usable field is found.
 */
package app.vault.safe

import android.app.assist.AssistStructure
import android.text.InputType
import android.view.View
import android.view.autofill.AutofillId

class Form(
    val username: AutofillId?,
    val password: AutofillId?,
    val domain: String,
    val pkg: String,
    val userText: String?,
    val passText: String?,
) {
    /**
     * Holds only the non-null ids, username first, so it has zero, one or two entries.
     */
    val ids get() = listOfNotNull(username, password).toTypedArray()

    companion object {
        fun parse(structure: AssistStructure): Form? {
            val fields = mutableListOf<Field>()
            var domain = ""

            fun walk(node: AssistStructure.ViewNode) {
                // Keeps only the first non-null web domain met in depth-first order; later domains
                // are ignored.
                if (domain.isEmpty() && node.webDomain != null) domain = node.webDomain ?: ""
                val id = node.autofillId
                // Only visible, text-typed nodes with an id become fields, but the children of
                // every node are still walked below.
                if (id != null && node.autofillType == View.AUTOFILL_TYPE_TEXT && node.visibility == View.VISIBLE) {
                    val hints = node.autofillHints?.map { it.lowercase() } ?: emptyList()
                    val inputType = node.inputType
                    // The class and variation are separate bit ranges of inputType, so each is
                    // masked out before it is compared.
                    val cls = inputType and InputType.TYPE_MASK_CLASS
                    val variation = inputType and InputType.TYPE_MASK_VARIATION
                    val html = node.htmlInfo?.attributes?.associate { it.first.lowercase() to it.second.lowercase() } ?: emptyMap()

                    val isPasswordHint = "password" in hints
                    val isPasswordInput = cls == InputType.TYPE_CLASS_TEXT && variation in listOf(
                        InputType.TYPE_TEXT_VARIATION_PASSWORD,
                        InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    )
                    val isPasswordHtml = html["type"] == "password" || html["autocomplete"]?.contains("password") == true
                    val isPassword = isPasswordHint || isPasswordInput || isPasswordHtml

                    val isUserHint = hints.any {
                        it == "username" || it == "emailaddress" || it == "email"
                    }
                    val isUserInputType = cls == InputType.TYPE_CLASS_TEXT && variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    val isUserHtml = when {
                        html["autocomplete"]?.contains("username") == true -> true
                        html["autocomplete"]?.contains("email") == true -> true
                        html["type"] == "email" -> true
                        else -> false
                    }
                    val isUser = isUserHint || isUserInputType || isUserHtml

                    // Fields outside these tests, such as number-class inputs with no HTML type,
                    // are never added.
                    val isText = isPassword || isUser || cls == InputType.TYPE_CLASS_TEXT || html["type"] in listOf("text", "email", "tel")
                    if (isText) {
                        // Text is read only when the autofill value really is text; otherwise it
                        // stays null.
                        val text = node.autofillValue?.let { if (it.isText) it.textValue?.toString() else null }
                        fields.add(Field(id, text, isPassword, isUser, node.isFocused))
                    }
                }
                for (i in 0 until node.childCount) walk(node.getChildAt(i))
            }

            for (w in 0 until structure.windowNodeCount) {
                walk(structure.getWindowNodeAt(w).rootViewNode)
            }

            val pw = fields.firstOrNull { it.isPassword }
            // This is -1 when there is no password, and 0 when the password is first, so both
            // cases skip the fallback below.
            val pwIdx = fields.indexOfFirst { it.isPassword }
            // Without an explicit username field, take the last non-password field before the password
            val un = fields.firstOrNull { it.isUser && !it.isPassword }
                ?: if (pwIdx > 0) fields.subList(0, pwIdx).lastOrNull { !it.isPassword } else null

            if (pw == null && un == null) return null
            // un cannot be null here because the previous check returned; without a password, a
            // username is kept only if it is focused or tagged as a user field.
            if (pw == null && !(un!!.focused || un.isUser)) return null

            return Form(
                username = un?.id,
                password = pw?.id,
                domain = domain.removePrefix("www."),
                pkg = structure.activityComponent?.packageName ?: "",
                userText = un?.text,
                passText = pw?.text,
            )
        }

        // Holds one collected text field with its id, text, tags and focus state.
        private class Field(
            val id: AutofillId,
            val text: String?,
            val isPassword: Boolean,
            val isUser: Boolean,
            val focused: Boolean,
        )
    }
}
