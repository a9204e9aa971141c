/*
 * Shortens a source URI into a label for a synthetic result. of picks a branch by scheme: jar URIs
 * go through archiveEntry and become archive-name/entry, jdt URIs lose their scheme, query and
 * contents prefix, and file URIs are decoded by filePath and cut down by fromPath at the last
 * dependency marker. Every branch ends in clean, so a label is trimmed of slashes, has no control
 * characters and is never empty.
 */
package com.altatix.navigation

import java.net.URI

/**
 * Turns a source URI into a short, repository-shaped path to show as the label of a synthetic result.
 *
 * Results from a dependency carry a location that is a path on the machine that holds it, so the
 * same symbol can arrive under different absolute paths. The label starts after the directory
 * marker that says "a dependency lives here", so only the part inside the dependency is shown.
 */
object SourceLabel {

    /**
     * Where a dependency is expected to be extracted or checked out; a label starts right after the
     * last of these found in the path.
     *
     * | Prefix                       | Where a dependency lives                                |
     * |------------------------------|---------------------------------------------------------|
     * | `/node_modules/`             | JavaScript                                              |
     * | `/site-packages/`            | Python                                                  |
     * | `/dist-packages/`            | Python                                                  |
     * | `/typeshed/stdlib/`          | Python                                                  |
     * | `/typeshed-fallback/stdlib/` | Python                                                  |
     * | `/pkg/mod/`                  | Go                                                      |
     * | `/registry/src/`             | Rust                                                    |
     * | `/git/checkouts/`            | Rust                                                    |
     * | `/rustlib/src/rust/library/` | Rust standard library                                   |
     * | `/libexec/src/`              | Go standard library                                     |
     * | `/lib/python3`               | Python standard library, `/lib/python3.13/encodings/…`  |
     *
     * The second number is how many leading directories after the marker are dropped from the label.
     */
    private val markers = listOf(
        "/node_modules/" to 0,
        "/site-packages/" to 0,
        "/dist-packages/" to 0,
        "/typeshed/stdlib/" to 0,
        "/typeshed-fallback/stdlib/" to 0,
        "/pkg/mod/" to 0,
        // The first directory after the marker is dropped.
        "/registry/src/" to 1,
        "/git/checkouts/" to 0,
        "/rustlib/src/rust/library/" to 0,
        "/libexec/src/" to 0,
        "/lib/python3" to 0,
    )

    /**
     * The location to print for [uri] — for a jar, a synthetic URI, an absolute host path, or a URI
     * that is not recognised.
     */
    fun of(uri: String): String = clean(
        when {
            // Describes an entry, not a file — let archiveEntry own it.
            uri.startsWith("jar:") -> archiveEntry(uri).let { (archive, entry) -> "${archive.substringAfterLast('/')}/$entry" }
            // `?…` separates the URI from request data, not from part of the address.
            uri.startsWith("jdt:") -> uri.removePrefix("jdt://").substringBefore('?').removePrefix("contents/")
            else -> filePath(uri)?.let { fromPath(it) }
                ?: uri.substringAfter("://").substringBefore('?')
        },
    )

    /**
     * Chooses the marker that occurs furthest right in path, so a dependency nested in another is
     * labelled from the innermost one: /x/site-packages/p/node_modules/y/z.js gives y/z.js. A path
     * with no marker keeps its last three segments, so /home/u/proj/src/a.py becomes
     * proj/src/a.py.
     */
    private fun fromPath(path: String): String {
        val (marker, skip) = markers
            .filter { path.contains(it.first) }
            .maxByOrNull { path.lastIndexOf(it.first) } ?: return path.split('/').takeLast(3).joinToString("/")
        val rest = path.substring(path.lastIndexOf(marker) + marker.length)
        // Example: /usr/lib/python3.13/encodings/utf_8.py leaves .13/encodings/utf_8.py after the
        // marker, and cutting at the first slash gives encodings/utf_8.py.
        if (marker == "/lib/python3") return rest.substringAfter('/') // the rest of the version directory follows
        // With a skip of 1, .../registry/src/idx/serde-1.0/src/lib.rs becomes
        // serde-1.0/src/lib.rs; with 0 the rest is kept whole.
        return rest.split('/').drop(skip).joinToString("/")
    }

    /**
     * `jar:file:///path/to/foo.jar!/com/Foo.java` → (`/path/to/foo.jar`, `com/Foo.java`).
     * Split at `!/`, not `!`: a `!` is also a legal path character.
     */
    internal fun archiveEntry(uri: String): Pair<String, String> {
        // Falls back to the raw text when the URI cannot be parsed.
        val decoded = runCatching { URI(uri).schemeSpecificPart }.getOrElse { uri.removePrefix("jar:") }
        val archive = decoded.substringBefore("!/").removePrefix("file:").replace(Regex("^//"), "")
        // With no !/ the entry is empty, so of yields foo.jar/, which clean trims to foo.jar.
        return archive to decoded.substringAfter("!/", "")
    }

    /**
     * Null for any other scheme, for text URI cannot parse, and for an opaque form such as
     * file:a.txt, which has no path; of then labels the raw URI text instead.
     */
    internal fun filePath(uri: String): String? = if (!uri.startsWith("file:")) null
    else runCatching { URI(uri).path }.getOrNull()

    // A control character is not text, and a label goes into the chat.
    private fun clean(label: String): String =
        label.trim('/').replace(Regex("[\\u0000-\\u001f]"), "").ifEmpty { "source" }
}
