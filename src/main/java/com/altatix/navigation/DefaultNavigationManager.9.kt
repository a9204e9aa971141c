package com.altatix.navigation

import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.HierarchyResponse
import com.altatix.client.response.NavigationResponse
import com.altatix.languagehost.LanguageHost
import com.altatix.languagehost.ServerStart
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.NavigationTarget
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureNavigator
import com.altatix.navigation.structure.StructurePlace
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import org.eclipse.lsp4j.Position

class DefaultNavigationManager(
    private val servers: LanguageHost,
    private val structures: List<StructureNavigator>,
) : NavigationManager {

    /**
     * Render what a server found, or say why it found nothing.
     */
    internal suspend fun Asked.found(
        targets: List<NavigationTarget>,
        nothing: String
    ): NavigationResponse {
        if (targets.isNotEmpty()) {
            return NavigationResponse(
                status = "resolved",
                targets = targets.map { target(root, adapter, server.root, it) },
                server = adapter.title
            )
        }
        val busy = busy()
        if (busy != null) return NavigationResponse(status = "not-found", message = busy, server = adapter.title)
        val unloaded = unloaded(nothing)
        if (unloaded != null) return NavigationResponse(status = "unavailable", message = unloaded, server = adapter.title)
        return NavigationResponse(
            status = "not-found",
            message = servers
                .notFound(adapter, server.root, root, request.file)
                ?.let { "The ${adapter.title} server $nothing. $it" },
            server = adapter.title
        )
    }

    /**
     * Says the server is still busy with a task, or null when it is not.
     */
    internal fun Asked.busy(): String? {
        val turn = session.readiness.value
        if (!turn.busy) return null
        return "The ${adapter.title} language server is still ${turn.task?.lowercase() ?: "loading the project"}; " +
            "try again when it is done."
    }

    private fun Asked.unloaded(nothing: String): String? {
        val problem = session.readiness.value.problem ?: return null
        val title = adapter.title
        return "The $title server $nothing, and it has not loaded the whole project. $problem"
    }

    /**
     * Everything a server-backed request has to do before it can ask: find where the file belongs,
     * start its server, wait for it, and carry the file's text in. Refusals come back through [refused].
     */
    private suspend fun <R> withServer(
        request: NavigationRequest,
        operation: String,
        refused: (status: String, message: String?, server: String?) -> R,
        ask: suspend Asked.() -> R
    ): R {
        val root = folder()
        val origin = origin(root, request.file)
        val adapter = origin.adapter ?: return refused(
            "unavailable",
            "No language server follows references in .${origin.name.substringAfterLast('.', origin.name)} files.",
            null
        )
        val folder = origin.project ?: adapter.projectOf(root, root.resolve(request.file.trimStart('/')).normalize())
        val running = when (val start = servers.start(adapter, folder)) {
            is ServerStart.Unavailable -> return refused("unavailable", start.reason, adapter.title)
            is ServerStart.Running -> start.server
        }
        return try {
            val session = running.session
            session.awaitReady(PATIENCE, adapter.settle)
            // A file the adapter has no language for falls back to the adapter's first language id.
            val language = adapter.languageOf(origin.name) ?: adapter.languages.values.first()
            val at = session.sync(origin.uri, language, request.text)
            ask(Asked(request, root, adapter, running, at, Position(request.line, request.character)))
        } catch (failure: LanguageServerFailure) {
            failure(failure, adapter, running, operation).let { refused(it.status, it.message, it.server) }
        }
    }

    internal fun refusal(status: String, message: String?, server: String?) =
        NavigationResponse(status, message = message, server = server)

    internal fun hierarchyRefusal(status: String, message: String?, server: String?) =
        HierarchyResponse(status, message = message, server = server)

    /**
     * Answer a question from the first navigator that answers for the file, or null when none does.
     *
     * Runs interruptibly on the IO dispatcher.
     */
    private suspend fun structure(
        request: NavigationRequest,
        ask: (StructureNavigator, StructurePlace) -> StructureAnswer
    ): Pair<StructureNavigator, StructureAnswer>? {
        val root = folder()
        return runInterruptible(Dispatchers.IO) {
            val file = structureFile(root, request.file) ?: return@runInterruptible null
            val navigator = structures.firstOrNull { it.answers(root, file) } ?: return@runInterruptible null
            navigator to ask(navigator, StructurePlace(root, file, request.text, request.line, request.character))
        }
    }

    private companion object {
        val PATIENCE = 2.minutes
    }
}
