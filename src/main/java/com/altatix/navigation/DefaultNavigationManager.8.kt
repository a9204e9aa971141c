package com.altatix.navigation

import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.FileTextResponse
import com.altatix.client.response.NavigationResponse
import com.altatix.client.response.NavigationTargetResponse
import com.altatix.client.response.SymbolUseResponse
import com.altatix.languagehost.LanguageAdapter
import com.altatix.languagehost.LanguageHost
import com.altatix.languageserver.DocumentVersion
import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.NavigationResult
import com.altatix.sourceparser.UsagePlace
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import org.eclipse.lsp4j.Position

class DefaultNavigationManager(
    private val servers: LanguageHost,
    private val sources: LibrarySources = LibrarySources(),
    internal val baseUsages: BaseUsages,
) : NavigationManager {

    private companion object

    // Whether the character can be part of an identifier: a letter, a digit or an underscore.
    private fun partOfName(c: Char?) = c != null && (c.isLetterOrDigit() || c == '_')

    // The base usages of the symbol at `position`; library files and files no adapter handles have none.
    internal suspend fun basesOf(
        session: LanguageServerSession,
        at: DocumentVersion,
        request: NavigationRequest,
        position: Position,
    ): List<BaseUsages.Found> {
        if (request.file.startsWith("lib:")) return emptyList()
        val adapter = getAdapters().firstOrNull { it.languageOf(request.file) != null } ?: return emptyList()
        return baseUsages.find(
            session,
            at,
            request.file,
            request.text,
            UsagePlace(position.line, position.character),
        ) { adapter.languageOf(it) }
    }

    private suspend fun describe(
        targets: List<Pair<NavigationTargetResponse, String>>,
        request: NavigationRequest,
    ): List<SymbolUseResponse> = coroutineScope(DefaultNavigationManagerDescribeClosure2(targets, request, this))

    internal fun around(lines: List<String>, from: Int, to: Int) =
        (from.coerceAtLeast(0) until to.coerceAtMost(lines.size))
            .map { lines[it].removeSuffix("\r") }

    // The source of the file at `path`: a project file read off disk, or a library file read through the library
    // sources. Null when it cannot be read.
    internal suspend fun text(path: String): String? {
        if (path.startsWith("lib:")) {
            return try {
                source(path).text
            } catch (e: NavigationException) {
                null
            }
        }
        val base = folder().toAbsolutePath().normalize()
        val file = base.resolve(path).normalize()
        if (!file.startsWith(base)) return null
        return runInterruptible(Dispatchers.IO) { runCatching { Files.readString(file).replace("\r\n", "\n") }.getOrNull() }
    }

    override suspend fun source(path: String): FileTextResponse {
        folder()
        val source = sources.find(path)
            ?: throw NavigationException(404, "That library source is no longer open; follow the reference from your code again.")
        val adapter = getAdapters().firstOrNull { it.id == source.adapterId }
        val project = source.project.ifEmpty { folder().toString() }
        val session = servers.running(source.adapterId, Path.of(project))?.session
        val text = sources.read(source, adapter, session)
        return FileTextResponse(
            path = source.path,
            text = text.replace("\r\n", "\n"),
            hash = LibrarySources.hash(text).take(16),
            lineEndings = if (text.contains("\r\n")) "crlf" else "lf",
        )
    }

    /**
     * One language-server round-trip answering a single request. The question is asked through [retryingOnce],
     * and its targets are turned into the response by [found].
     */
    private suspend fun navigate(
        request: NavigationRequest,
        operation: String,
        nothing: String = "found nothing to go to",
        ask: suspend (LanguageServerSession, DocumentVersion, Position) -> NavigationResult,
    ): NavigationResponse = withServer(request, operation, DefaultNavigationManagerNavigateClosure2(this)) { asked ->
        val result = retryingOnce(DefaultNavigationManagerNavigateResultClosure3x1(ask, asked))
        found(asked, result.targets, nothing)
    }
}
