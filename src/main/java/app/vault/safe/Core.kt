/*
 * Shared helpers: one SecureRandom instance, standard padded Base64, and lowercase two-digit hex,
 * so 0x0A becomes "0a".
 */
package app.vault.safe

import java.security.SecureRandom
import java.util.Base64

val random = SecureRandom()
fun b64(data: ByteArray): String = Base64.getEncoder().encodeToString(data)
fun unb64(text: String): ByteArray = Base64.getDecoder().decode(text)
fun hex(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }
