/*
 * Byte-level helpers used by AuthKeyClient: fixed-width integer encoding, HMAC-SHA256, a header
 * check, SHA-1 hex and version ordering.
 */
package com.telrevia.oyun

import java.math.BigInteger
import java.security.MessageDigest

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * toByteArray gives two's complement, so a 32-byte value with the top bit set comes back as 33
 * bytes with a leading zero, which is trimmed here. Shorter values are left-padded with zeros.
 */
fun unsigned32Bytes(integer: BigInteger): ByteArray {
    val raw = integer.toByteArray()
    return when {
        raw.size == 32 -> raw
        raw.size > 32 -> raw.copyOfRange(raw.size - 32, raw.size)
        else -> ByteArray(32 - raw.size) + raw
    }
}

fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray = Mac.getInstance("HmacSHA256")
    .apply { init(SecretKeySpec(key, "HmacSHA256")) }
    .doFinal(data)

/**
 * Requires more than 40 bytes and a fixed four-byte prefix.
 */
fun hasMagic(buffer: ByteArray): Boolean = buffer.size > 40 &&
    buffer[0] == 0x53.toByte() && buffer[1] == 0x46.toByte() &&
    buffer[2] == 0x5a.toByte() && buffer[3] == 0x31.toByte()

/**
 * Gives lower-case hex, two digits per byte, 40 characters in all.
 */
fun sha1Hex(value: ByteArray): String = MessageDigest.getInstance("SHA-1").digest(value)
    .joinToString("", transform = { "%02x".format(it) })

/**
 * Non-numeric or missing parts count as 0, so "1.2" equals "1.2.0", and "1.10" ranks above "1.9".
 */
fun compareVersions(a: String, b: String): Int {
    val left = a.split('.').map { it.toIntOrNull() ?: 0 }
    val right = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until 3) {
        val diff = (left.getOrElse(i) { 0 }) - (right.getOrElse(i) { 0 })
        if (diff != 0) return if (diff < 0) -1 else 1
    }
    return 0
}
