package io.documentnode.epub4kmp.util

import okio.Buffer

/**
 * Decodes percent sequences (`%xx`) into bytes and interprets the result as UTF-8.
 * Uses Okio [Buffer] for UTF-8 encoding of non-escaped characters.
 */
internal fun String.percentDecode(): String {
	if ('%' !in this) return this
	val buffer = Buffer()
	var i = 0
	val n = length
	while (i < n) {
		val c = this[i]
		// A '%' without two hex digits after it is copied as-is.
		if (c == '%' && i + 2 < n) {
			val hi = this[i + 1].digitToIntOrNull(16)
			val lo = this[i + 2].digitToIntOrNull(16)
			if (hi != null && lo != null) {
				// Bytes accumulate, so "%C3%A9" decodes as one UTF-8 character.
				buffer.writeByte((hi shl 4) or lo)
				i += 3
				continue
			}
		}
		buffer.writeUtf8CodePoint(c.code)
		i++
	}
	return buffer.readUtf8()
}
