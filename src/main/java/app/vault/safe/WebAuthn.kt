/*
 * ES256 passkeys with the JDK's own crypto: a P-256 key pair per credential, the authenticator
 * data and "none" attestation of a registration in CBOR, and the signature of an assertion over
 * the authenticator data followed by the client data hash.
 */
package app.vault.safe

import android.content.Context
import androidx.credentials.provider.CallingAppInfo
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import org.json.JSONObject

/**
 * create makes one credential: a P-256 key pair, a random 16-byte id, and authenticator data that
 * carries the id and the public key as a COSE key. attestation wraps that data for a registration
 * answer. assertion later signs with the PKCS#8 private key kept from Created. clientData builds
 * the client JSON whose hash assertion signs, and origin names the calling app by its signing
 * certificate. Nothing is kept between calls; the caller stores the Created fields.
 */
object WebAuthn {
    class Created(val credentialId: ByteArray, val privateKey: ByteArray, val publicKeyDer: ByteArray, val authData: ByteArray)

    private const val UP = 0x01
    private const val UV = 0x04
    private const val AT = 0x40

    fun sha(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)
    fun b64u(data: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(data)
    fun unb64u(text: String): ByteArray = Base64.getUrlDecoder().decode(text)

    // CBOR: the head of an item of major type [major] with length or value [n].
    private fun head(major: Int, n: Int): ByteArray = when {
        // Values below 24 fit in the head byte, so head(5, 5) is 0xA5, a map of five pairs.
        n < 24 -> byteArrayOf((major shl 5 or n).toByte())
        // From 24 to 255 one extra byte follows; larger values take two bytes, big-endian, so n
        // must stay below 65536.
        n < 256 -> byteArrayOf((major shl 5 or 24).toByte(), n.toByte())
        else -> byteArrayOf((major shl 5 or 25).toByte(), (n shr 8).toByte(), n.toByte())
    }
    private fun text(s: String) = s.toByteArray().let { head(3, it.size) + it }
    private fun bytes(b: ByteArray) = head(2, b.size) + b

    /**
     * BigInteger.toByteArray may add a leading sign byte (33 bytes) or give fewer than 32;
     * takeLast drops the sign byte and left zero padding restores exactly 32 bytes.
     */
    private fun coord(v: BigInteger): ByteArray = v.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

    /**
     * The rp id hash, then the flags byte, then a four-byte signature counter that is always 0.
     */
    private fun authData(rp: String, flags: Int) = sha(rp.toByteArray()) + byteArrayOf(flags.toByte(), 0, 0, 0, 0)

    fun create(rp: String): Created {
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val pub = pair.public as ECPublicKey
        val id = Crypto.random(16)
        // COSE_Key {1: 2 (EC2), 3: -7 (ES256), -1: 1 (P-256), -2: x, -3: y}
        val cose = head(5, 5) + byteArrayOf(0x01, 0x02, 0x03, 0x26, 0x20, 0x01, 0x21) + bytes(coord(pub.w.affineX)) +
            byteArrayOf(0x22) + bytes(coord(pub.w.affineY))
        // 16 zero bytes stand as the AAGUID, then the id length as two big-endian bytes (0, 16),
        // the id and the key; the AT flag announces this attested data.
        val data = authData(rp, UP or UV or AT) + ByteArray(16) + byteArrayOf(0, id.size.toByte()) + id + cose
        // encoded gives PKCS#8 for the private key, the form assertion reads back, and X.509
        // SubjectPublicKeyInfo for the public key.
        return Created(id, pair.private.encoded, pub.encoded, data)
    }

    /**
     * The none format has no statement, so attStmt is an empty map.
     */
    fun attestation(authData: ByteArray): ByteArray =
        head(5, 3) + text("fmt") + text("none") + text("attStmt") + head(5, 0) + text("authData") + bytes(authData)

    fun assertion(key: ByteArray, rp: String, hash: ByteArray): Pair<ByteArray, ByteArray> {
        // Without AT the data is just the 37-byte header, since an assertion carries no credential
        // data.
        val data = authData(rp, UP or UV)
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(key)))
        signer.update(data + hash)
        return data to signer.sign()
    }

    fun clientData(type: String, challenge: String, origin: String, pkg: String): String = JSONObject()
        .put("type", type).put("challenge", challenge).put("origin", origin).put("androidPackageName", pkg).toString()

    /**
     * context is not read; the origin hashes the first signer of the calling app's signing info.
     */
    @Suppress("UNUSED_PARAMETER")
    fun origin(context: Context, info: CallingAppInfo): String =
        "android:apk-key-hash:" + b64u(sha(info.signingInfo.apkContentsSigners.first().toByteArray()))
}
