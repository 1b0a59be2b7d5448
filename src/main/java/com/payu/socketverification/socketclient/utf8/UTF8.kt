/*
 * Decodes text whose chars each carry one UTF-8 byte back into Unicode. It throws Utf8Exception on
 * truncated, malformed, overlong, out-of-range or surrogate sequences.
 */
package com.payu.socketverification.socketclient.utf8

/** Decodes a string of UTF-8 bytes (one char per byte) into text. */
object UTF8 {

    @JvmStatic
    @Throws(Utf8Exception::class)
    fun decode(s: String): String {
        val out = StringBuilder()
        var i = 0
        fun next(): Int {
            if (i >= s.length) throw Utf8Exception("Truncated UTF-8 sequence")
            val b = s[i++].code
            if (b and 0xC0 != 0x80) throw Utf8Exception("Invalid continuation byte")
            return b and 0x3F
        }
        while (i < s.length) {
            val b = s[i++].code
            val n = when (b) {
                in 0..0x7F -> 0
                in 0xC0..0xDF -> 1
                in 0xE0..0xEF -> 2
                in 0xF0..0xF7 -> 3
                else -> throw Utf8Exception("Invalid UTF-8 byte 0x" + Integer.toHexString(b))
            }
            // Example: chars 0xC3 0xA9. 0xC3 gives n = 1 and 0x03, the continuation adds 0x29, and
            // 0x03 shl 6 or 0x29 = 0xE9, which is é.
            var cp = b and (0x7F shr n)
            repeat(n) { cp = cp shl 6 or next() }
            // Each length has a minimum value, so overlong forms such as 0xC0 0x80 for zero are
            // rejected.
            if (cp < intArrayOf(0, 0x80, 0x800, 0x10000)[n] || cp > 0x10FFFF) {
                throw Utf8Exception("Invalid UTF-8 sequence")
            }
            if (cp in 0xD800..0xDFFF) {
                throw Utf8Exception("Lone surrogate U+" + Integer.toHexString(cp).uppercase() + " is not a scalar value")
            }
            out.appendCodePoint(cp)
        }
        return out.toString()
    }
}
