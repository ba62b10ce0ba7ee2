package io.documentnode.epub4kmp.util

/**
 * Collection of methods to help with string-related tasks
 */
object StringUtil {
	fun collapsePathDots(path: String): String {
		val stringTokenizer = path.split('/')
		// Trailing empty tokens are dropped, so "a/b/" becomes "a/b".
		val pathTokens = stringTokenizer.dropLastWhile { it.isEmpty() }.toMutableList()

		var i = 0
		while (i < pathTokens.size - 1) {
			val thisToken = pathTokens[i]
			if (thisToken != "" && thisToken != ".") {
				// ".." removes itself and the preceding token: "a/b/../c" becomes "a/c". With no
				// preceding directory, as in "../c", it stays.
				if ("..".equals(thisToken) && i > 0 && pathTokens[i - 1] != "..") {
					pathTokens.removeAt(i - 1)
					pathTokens.removeAt(i - 1)
					i -= 2
				}
			}
			else {
				// Empty tokens (from "//" or a leading "/") and "." are removed; i-- revisits the
				// shifted slot.
				pathTokens.removeAt(i)
				i--
			}
			i++
		}
		val sb = StringBuilder()
		// Restores the leading slash whose empty token was removed above.
		if (path.startsWith("/")) {
			sb.append("/")
		}
		for (index in pathTokens.indices) {
			sb.append(pathTokens[index])
			if (index < pathTokens.size - 1) {
				sb.append("/")
			}
		}
		return sb.toString()
	}

	/**
	 * Case-insensitive string suffix check.
	 */
	fun endsWithIgnoreCase(source: String, suffix: String): Boolean {
		if (suffix.length == 0) return true
		if (source.isEmpty()) return false
		if (suffix.length > source.length) return false
		return source.regionMatches(
			source.length - suffix.length,
			suffix,
			0,
			suffix.length,
			ignoreCase = true,
		)
	}

	/**
	 * Null-safe string equality.
	 */
	fun equals(text1: String?, text2: String?): Boolean = text1 == text2

	/**
	 * Small `ToStringBuilder`-style helper.
	 * Pairs are `key`, `value`, …
	 */
	fun toString(vararg keyValues: Any?): String {
		val sb = StringBuilder().append('[')
		var i = 0
		while (i < keyValues.size) {
			if (i > 0) sb.append(", ")
			sb.append(keyValues[i])
			sb.append(": ")
			// With an odd count, the last key is shown with "<null>".
			val value = keyValues.getOrNull(i + 1)
			if (value == null) {
				sb.append("<null>")
			}
			else {
				sb.append('\'').append(value).append('\'')
			}
			i += 2
		}
		sb.append(']')
		return sb.toString()
	}

	/**
	 * Combines the hash codes of the given strings.
	 */
	fun hashCode(vararg values: String): Int {
		var result = 31
		for (v in values) {
			result = result xor v.hashCode()
		}
		return result
	}

	fun defaultIfNull(text: String?, default: String = ""): String = text ?: default
}
