/*
 * Strips or adds the +86 prefix so numbers validate and compare alike whether typed with or
 * without the country code.
 */
package com.melnovo.link

/** Normalizes mainland China (+86) mobile numbers for display, validation and lookup. */
object PhoneNumbers {
    fun display(phone: String): String =
        if (phone.startsWith("+86")) phone.removePrefix("+86") else phone

    fun isCompleteMobile(phone: String): Boolean {
        // Spaces and dashes go first, then +86 or a bare 86; for example, "+86 139-1234-5678"
        // becomes 13912345678, which matches.
        val local = phone.filterNot { it.isWhitespace() || it == '-' }
            .removePrefix("+86")
            .let { raw -> if (raw.startsWith("86")) raw.drop(2) else raw }
        return local.matches(Regex("1[3-9][0-9]{9}"))
    }

    fun searchKey(phone: String): String {
        val raw = phone.filterNot { it.isWhitespace() || it == '-' }
        val digits = raw.removePrefix("+86").let { if (it.startsWith("86")) it.drop(2) else it }
        // Input that does not match comes back cleaned but with no prefix added.
        return if (digits.matches(Regex("1[3-9][0-9]{9}"))) "+86$digits" else raw
    }
}
