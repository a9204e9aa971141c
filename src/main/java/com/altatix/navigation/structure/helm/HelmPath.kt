package com.altatix.navigation.structure.helm

/** A path into values; the segment [ANY] matches any other segment. */
object HelmPath {
    const val ANY = "[]"

    fun isItem(segment: String) = segment.startsWith("[")

    private fun same(a: String, b: String) = a == b || a == ANY || b == ANY

    /** Whether [have] names the same value as [wanted], with [ANY] matching any segment. */
    fun matches(have: List<String>, wanted: List<String>): Boolean =
        have.size == wanted.size && startsWith(have, wanted)

    /** Whether [have] sits inside [prefix]. */
    fun startsWith(have: List<String>, prefix: List<String>): Boolean =
        have.size >= prefix.size && prefix.indices.all { same(have[it], prefix[it]) }

    fun text(path: List<String>): String =
        path.joinToString("") { if (isItem(it)) it else ".$it" }.removePrefix(".")
}
