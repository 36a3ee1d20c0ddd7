/*
 * Obtains per-session AES keys from the game server through an elliptic-curve key exchange, and
 * signs ordinary requests with a device token. sessionFor caches the keys that fetchKey returns.
 * fetchKey also records the ticket that currentTicket later serves and renews. cachedTicket and
 * sessionCache are the shared state, and lock guards sessionCache. Key fetching and signing work
 * only when both configured keys are 32 bytes.
 */
package com.telrevia.oyun

import java.math.BigInteger
import java.net.URL
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class AuthKeyClient(
    private val httpClient: OkHttpClient,
    origin: String,
    private val gameUrl: String,
    private val version: String,
    private val deviceId: String,
    private val clientKey: ByteArray,
    private val serverKey: ByteArray,
    private val clock: () -> Long,
    private val logger: (String) -> Unit,
) {
    class SessionKey(val key: ByteArray, val ticket: String)

    class CharEntry(val symbol: Char, val first: Int, val second: Int, val label: String, val value: Int)

    class SealHeader(@JvmField val kind: Char, @JvmField val flags: Int, @JvmField val tokenOffset: Int, @JvmField val keyId: String, @JvmField val headerLength: Int)

    private val hasKeys = clientKey.size == 32 && serverKey.size == 32
    private val host = URL(origin).host

    private val sessionCache = HashMap<String, SessionKey>()
    @JvmField val decodedCache = HashMap<String, ByteArray>()
    private val lock = Any()

    /** Ticket from the last key reply: session key, ticket and its expiry time in milliseconds. */
    @Volatile
    private var cachedTicket: Triple<String, String, Long>? = null

    /**
     * The fetch runs while holding lock, so concurrent callers for any session wait for one
     * network round trip. A failed fetch throws and caches nothing.
     */
    fun sessionFor(sessionKey: String): SessionKey = synchronized(lock) {
        sessionCache[sessionKey] ?: fetchKey(sessionKey).also { sessionCache[sessionKey] = it }
    }

    fun fetchKey(sessionKey: String): SessionKey {
        if (!hasKeys) error("no client keys")
        val generator = KeyPairGenerator.getInstance("")
            .apply { initialize(ECGenParameterSpec("")) }
        val pair = generator.generateKeyPair()
        val publicKey = pair.public as ECPublicKey
        // Uses uncompressed point encoding: a 0x04 byte, then X and Y, each fitted to 32 bytes,
        // giving 65 bytes in all.
        val clientKeyB64 = Base64.getEncoder().encodeToString(
            byteArrayOf(4) + unsigned32Bytes(publicKey.w.affineX) + unsigned32Bytes(publicKey.w.affineY)
        )
        val timestamp = System.currentTimeMillis() + clock()
        val body = listOf("1", sessionKey, version, deviceId, timestamp.toString(), clientKeyB64)
        // The proof is an HMAC-SHA256 keyed with serverKey over the body fields joined by '|', so
        // the list order here fixes the signed bytes.
        val proof = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(hmacSha256(serverKey, body.joinToString("|").toByteArray()))
        val payload = JSONObject()
            .put("", 1).put("", sessionKey).put("", version).put("", deviceId)
            .put("", timestamp).put("", clientKeyB64).put("", proof)
            .toString()
        val keyStarted = System.currentTimeMillis()
        val request = Request.Builder()
            .url(URL(URL(gameUrl), "/mmo/anahtar"))
            .post(payload.toRequestBody("application/json".toMediaType()))
            .header("cache-control", "no-store")
            .build()
        // Derives a client with a 12-second call timeout from the shared one, leaving httpClient's
        // own settings as they are.
        val response = httpClient.newBuilder().callTimeout(12, TimeUnit.SECONDS).build().newCall(request).execute()
        val (status, body2) = response.use { it.code to (it.body?.string().orEmpty()) }
        // An unparseable body becomes an empty object, so the check below reports it as a
        // KeyFailureException instead of a JSON error.
        val json = try {
            JSONObject(body2)
        } catch (e: Exception) {
            JSONObject()
        }
        if (status != 200 || !json.has("")) throw KeyFailureException("key refused: $status ${json.optString("hata")}")
        val serverPublic = Base64.getDecoder().decode(json.getString(""))
        // The server point must use the same 65-byte uncompressed form. It is rebuilt on the curve
        // parameters of the local key.
        if (serverPublic.size != 65 || serverPublic[0].toInt() != 4) throw KeyFailureException("key shape")
        val publicSpec = ECPublicKeySpec(
            ECPoint(BigInteger(1, serverPublic.copyOfRange(1, 33)), BigInteger(1, serverPublic.copyOfRange(33, 65))),
            publicKey.params,
        )
        val serverPublicKey = KeyFactory.getInstance("").generatePublic(publicSpec)
        val shared = KeyAgreement.getInstance("").apply {
            init(pair.private)
            doPhase(serverPublicKey, true)
        }.generateSecret()
        // Two nested HMAC-SHA256 calls yield the 32-byte AES key. The first is keyed by the
        // session key over the shared secret, and the second is keyed by that result over the
        // fixed label plus a 0x01 byte.
        val key = hmacSha256(hmacSha256(sessionKey.toByteArray(), shared), "sf-anahtar-1".toByteArray() + byteArrayOf(1))
        // With a 128-bit tag, doFinal throws if the ciphertext or tag fails to authenticate, so an
        // altered reply surfaces as an exception.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, Base64.getDecoder().decode(json.getString(""))))
        }
        val plaintext = cipher.doFinal(Base64.getDecoder().decode(json.getString(""))).toString(Charsets.UTF_8)
        val decoded = JSONObject(plaintext)
        val keyHex = decoded.optString("")
        if (!Pattern.compile("").matcher(keyHex).matches()) throw KeyFailureException("key shape")
        logger("kod: key for " + sessionKey + "" + (System.currentTimeMillis() - keyStarted) + "")
        // When the ticket field matches ticketPattern, its first group is read as the expiry in
        // milliseconds and replaces cachedTicket. Otherwise the previous ticket stays.
        val ticketMatch = ticketPattern.matchEntire(decoded.optString(""))
        if (ticketMatch != null) {
            cachedTicket = Triple(sessionKey, decoded.getString(""), ticketMatch.groupValues[1].toLong())
        }
        // This label fills the returned SessionKey's ticket field, and it is empty when it fails
        // its pattern.
        val label = decoded.optString("").takeIf { Pattern.compile("").matcher(it).matches() } ?: ""
        // Hex string to bytes, two characters per byte.
        val sessionBytes = ByteArray(keyHex.length / 2) { keyHex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        return SessionKey(sessionBytes, label)
    }

    fun authHeaders(): Map<String, String> {
        if (!hasKeys) return emptyMap()
        val token = if (!hasKeys) "" else {
            val timestamp = System.currentTimeMillis() + clock()
            // Signs the protocol number, timestamp, device id and the origin's host. The signature
            // is the URL-safe, unpadded Base64 of the HMAC, cut to its first 32 characters.
            val signable = "1|$timestamp|$deviceId|$host"
            val signature = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(hmacSha256(clientKey, signable.toByteArray()))
                .take(32)
            "1.$timestamp.$deviceId.$signature"
        }
        return mapOf("x-sf-kanit" to token, "x-sf-surum" to version)
    }

    /** Returns the cached ticket, re-keying its session first when it expires within the hour. */
    fun currentTicket(): String {
        val cached = cachedTicket ?: return ""
        // Returns the stored ticket unchanged while more than 3,600,000 ms (one hour) remain, for
        // example with expiry 90 minutes ahead. At 30 minutes ahead it evicts the session and
        // re-keys.
        if (cached.third - (System.currentTimeMillis() + clock()) > 3_600_000) return cached.second
        synchronized(lock) { sessionCache.remove(cached.first) }
        try {
            // Refetch failures are only logged, so the caller still gets any ticket that remains
            // valid.
            sessionFor(cached.first)
        } catch (e: Exception) {
            logger("kod: ticket ${e.message}")
        }
        // Returns the ticket only if its expiry has not passed, else an empty string. If the new
        // reply carried no ticket, the older one is still returned while valid.
        return cachedTicket?.takeIf { it.third - System.currentTimeMillis() - clock() > 0 }?.second ?: ""
    }

    class KeyFailureException(message: String) : Exception(message)

    companion object {
        val ticketPattern = Regex("")
        /**
         * Orders version strings through compareVersions, so only the first three numeric parts
         * count.
         */
        @JvmField val versionComparator = Comparator<String> { a, b -> compareVersions(a, b) }
        fun isSealed(buffer: ByteArray) = hasMagic(buffer)
        fun hashHex(value: ByteArray) = sha1Hex(value)
    }
}
