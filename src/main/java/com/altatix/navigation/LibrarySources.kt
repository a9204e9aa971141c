package com.altatix.navigation

import com.altatix.languagehost.LanguageAdapter
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerSession
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Handles to library sources outside the project: archive entries and files on disk, keyed by an ID
 * derived from the adapter and the URI.
 */
class LibrarySources {
    private val sources = ConcurrentHashMap<String, LibrarySource>()

    /**
     * Returns the stable source for [uri]. The [adapterId] is hashed together with the URI, so each adapter gets its own ID for the same location.
     */
    fun register(
        uri: String,
        adapterId: String,
        project: String = "",
    ): LibrarySource {
        val id = hash("$adapterId\n$uri").take(20)
        return sources.computeIfAbsent(id) { LibrarySource(it, uri, adapterId, SourceLabel.of(uri), project) }
    }

    fun find(path: String): LibrarySource? = if (path.startsWith(LibrarySource.PREFIX)) sources[path.removePrefix(LibrarySource.PREFIX).substringBefore('/')] else null

    fun clear() = sources.clear()

    /**
     * Reads the source behind [source].
     *
     * @param adapter the language that found it
     * @param session that language's running server, or null when there is none
     */
    suspend fun read(
        source: LibrarySource,
        adapter: LanguageAdapter?,
        session: LanguageServerSession?,
    ): String {
        if (source.isFile) return runInterruptible(Dispatchers.IO) { file(Path.of(URI(source.uri))) }
        // A server that advertises the scheme reads its own classes.
        val scheme = source.uri.substringBefore(':')
        if (session != null && scheme in session.features.contentSchemes) {
            return asked(adapter) { session.textDocumentContent(source.uri) }
        }
        // A source jar is source already, so it is tried before the adapter's virtual source.
        if (source.uri.startsWith("jar:")) runInterruptible(Dispatchers.IO) { entry(source.uri) }?.let { return it }
        // Fall back to the adapter's virtual source only when the adapter offers one.
        val virtual = adapter?.virtualSource ?: throw NavigationException(
            415,
            "This library source cannot be read.",
        )
        // The session is gone; a stale ID should not surface as an opaque server error.
        if (session == null) throw NavigationException(410, GONE)
        return asked(adapter) { virtual(session, source.uri) }
            ?: throw NavigationException(404, "The ${adapter.title} language server has no source for this class.")
    }

    // [adapter] can legitimately be null; it is only used for error text.
    private suspend fun <T> asked(
        adapter: LanguageAdapter?,
        block: suspend () -> T,
    ): T {
        try {
            return block()
        } catch (failure: LanguageServerFailure) {
            System.err.println("Navigation: reading a library source failed: $failure")
            val title = adapter?.title ?: "language"
            throw NavigationException(502, "The $title server could not read it. Try again.")
        }
    }

    /** Reads a file back from disk. */
    private fun file(path: Path): String {
        if (!Files.isRegularFile(path)) throw NavigationException(404, "${path.fileName} is no longer on disk.")
        if (Files.size(path) > MAX_BYTES) throw NavigationException(413, "${path.fileName} is too large to open.")
        return Files.readString(path, Charsets.UTF_8)
    }

    /** Text of one entry of an archive, or null for a compiled class. */
    private fun entry(uri: String): String? {
        val (jar, entry) = SourceLabel.archiveEntry(uri)
        // Compiled class is not source, so returning it would make navigation look successful while giving an unreadable response; null lets the fallback decompile it.
        if (entry.endsWith(".class")) return null
        return ZipFile(jar).use { zip ->
            val item = zip.getEntry(entry) ?: throw NavigationException(404, "$entry is not in ${jar.substringAfterLast('/')}.")
            if (item.size > MAX_BYTES) throw NavigationException(413, "$entry is too large to open.")
            zip.getInputStream(item).use { String(it.readNBytes(MAX_BYTES), Charsets.UTF_8) }
        }
    }

    companion object {
        private const val MAX_BYTES = 8 * 1024 * 1024

        /** Lowercase hex SHA-256 digest of [text]. */
        fun hash(text: String): String =
            MessageDigest
                .getInstance("SHA-256")
                .digest(text.toByteArray())
                .joinToString("") { "%02x".format(it) }

        const val GONE = "That library source is no longer open; follow the reference from your code again."
    }
}
