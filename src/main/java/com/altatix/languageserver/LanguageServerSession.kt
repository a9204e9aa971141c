/*
 * Drives one language server process over LSP through lsp4j. It sends `initialize` once, then
 * syncs documents and asks navigation and hierarchy questions about places in them. Every request
 * goes through `ask`, which bounds it by `TIMEOUT`, tracks its future in `pending` so that a
 * process exit fails it with `STOPPED`, and maps JSON-RPC errors to `LanguageServerFailure` kinds.
 * Questions about a place go through `askAt`, which checks the place against the text last synced
 * and checks that the document's version is still current, both before sending and after the
 * answer. Progress notifications the server sends feed the readiness flow that `awaitReady` waits
 * on.
 */
package com.altatix.languageserver

import com.altatix.languageserver.LanguageServerFailure.Kind
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.JsonRpcException
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient

/** One document as the server holds it: its URI and the version last sent. */
data class DocumentVersion(val uri: String, val version: Int)

/** A place a server answered with: the whole declaration and the name within it. */
data class NavigationTarget(val uri: String, val range: Range, val selectionRange: Range)

/**
 * Empty when the server answered null; otherwise the targets keep the server's order.
 */
data class NavigationResult(val targets: List<NavigationTarget>)

/** A call or type hierarchy item; [origin] is the server's own item, sent back on follow-up calls. */
class HierarchyItem(
    val uri: String,
    val range: Range,
    val selectionRange: Range,
    val name: String,
    val detail: String?,
    val kind: String,
    internal val origin: Any,
)

/** One call in a call hierarchy: the function at the other end and where the calls stand. */
class HierarchyCall(val item: HierarchyItem, val ranges: List<Range>)

/** What the server advertised. */
class Features(val callHierarchy: Boolean, val typeHierarchy: Boolean, val contentSchemes: Set<String>)

/** Whether the server is busy, with which task, and what kept it from loading the project. */
data class Readiness(val busy: Boolean, val task: String? = null, val problem: String? = null)

/**
 * This class sets `code` only for `REMOTE` and `UNSUPPORTED`, taking it from the server's JSON-RPC
 * error.
 */
class LanguageServerFailure(val kind: Kind, val code: Int? = null, message: String? = null) : Exception(message) {
    /**
     * `UNSUPPORTED` means the server answered MethodNotFound. `INVALID_POSITION` and
     * `STALE_DOCUMENT` come from `askAt`, `TIMEOUT` after `TIMEOUT` with no answer, `LIMIT` from
     * texts over `MAX_TEXT`, and `STOPPED` once the process is gone.
     */
    enum class Kind { REMOTE, UNSUPPORTED, INVALID_POSITION, STALE_DOCUMENT, TIMEOUT, LIMIT, STOPPED }
}

/** A conversation with one language server [process] over its stdio, rooted at [root], started with [options]. */
class LanguageServerSession internal constructor(
    private val process: Process,
    private val root: Path,
    private val options: Any?,
) {

    /**
     * `sync` compares against this text to skip sending an unchanged document, and `askAt`
     * measures positions against it.
     */
    private class Held(val version: Int, val text: String)

    /**
     * `busy` and `task` are derived from `tasks`; `problem` is set from the server's error
     * messages and is never cleared here.
     */
    private val state = MutableStateFlow(Readiness(busy = false))
    /**
     * Maps a progress token to the title of each task that has begun and not yet ended.
     */
    private val tasks = ConcurrentHashMap<String, String>()
    /**
     * Keyed by document URI; an entry exists from the first `sync` until `closeDocument`.
     */
    private val held = ConcurrentHashMap<String, Held>()
    /**
     * Requests still in flight; a process exit completes them exceptionally, so callers fail at
     * once instead of waiting out `TIMEOUT`.
     */
    private val pending = ConcurrentHashMap.newKeySet<CompletableFuture<*>>()
    /**
     * Serializes `sync` and `closeDocument`, so versions grow by exactly one per change and
     * `didOpen` goes out once per held URI.
     */
    private val syncing = Mutex()
    /**
     * Becomes true once a full wait in `awaitReady` finishes within its patience; after that,
     * later calls only wait until the server is not busy.
     */
    private var settled = false
    /**
     * `Client` answers what the server asks of this side; `startListening` begins reading the
     * process output in the background.
     */
    private val server = LSPLauncher.createClientLauncher(Client(), process.inputStream, process.outputStream)
        .also { it.startListening() }.remoteProxy
    private val documents get() = server.textDocumentService
    /**
     * Named after the root's last path segment, or "/" when the root has none.
     */
    private val folder = WorkspaceFolder(root.toUri().toString(), root.fileName?.toString() ?: "/")

    init {
        // On exit, every request still awaited fails with the `STOPPED` failure.
        process.onExit().thenRun { pending.forEach { it.completeExceptionally(stopped()) } }
    }

    /**
     * Set by `initialize`; reading it before then throws.
     */
    lateinit var features: Features
        private set

    val readiness: StateFlow<Readiness> get() = state

    internal val alive get() = process.isAlive

    /** Sends `initialize` and `initialized`. */
    internal suspend fun initialize() {
        // `linkSupport` lets the server answer with `LocationLink`s, which carry the name's range
        // apart from the whole declaration (see `targets`).
        val textDocument = TextDocumentClientCapabilities().apply {
            definition = DefinitionCapabilities().apply { linkSupport = true }
            typeDefinition = TypeDefinitionCapabilities().apply { linkSupport = true }
            implementation = ImplementationCapabilities().apply { linkSupport = true }
            references = ReferencesCapabilities()
            callHierarchy = CallHierarchyCapabilities()
            typeHierarchy = TypeHierarchyCapabilities()
        }
        // `configuration` is advertised because `Client.configuration` answers such requests, with
        // nulls.
        val workspace = WorkspaceClientCapabilities().apply { workspaceFolders = true; configuration = true }
        // Lets the server create progress tokens, whose begin and end reports drive `readiness`.
        val window = WindowClientCapabilities().apply { workDoneProgress = true }
        val params = InitializeParams().apply {
            processId = ProcessHandle.current().pid().toInt()
            rootUri = folder.uri
            workspaceFolders = listOf(folder)
            initializationOptions = options
            capabilities = ClientCapabilities(workspace, textDocument, window, null)
        }
        // Goes through `ask`, so a missing answer or an error surfaces as `LanguageServerFailure`,
        // which `LanguageHost.start` turns into `Unavailable`.
        val caps = ask { server.initialize(params) }!!.capabilities
        // Hierarchy support counts when the server offered either `true` or an options object.
        features = Features(
            provided(caps.callHierarchyProvider),
            provided(caps.typeHierarchyProvider),
            caps.workspace?.textDocumentContent?.schemes.orEmpty().toSet(),
        )
        // Under LSP, `initialized` must follow the `initialize` answer before other requests.
        server.initialized(InitializedParams())
    }

    /** Waits up to [patience] for the server to be idle, the first time for [settle] on end. */
    suspend fun awaitReady(patience: Duration, settle: Duration) {
        // On timeout this returns without error, and `settled` stays false, so the next call waits
        // for settling again.
        withTimeoutOrNull(patience) {
            // First call: wait for idle, then wait up to `settle` for the server to turn busy
            // again, and repeat while it does. For example, with `settle` 500 ms, a server that
            // starts indexing at 200 ms and ends at 3 s returns about 3.5 s after the call.
            do state.first { !it.busy } while (!settled && withTimeoutOrNull(settle) { state.first { it.busy } } != null)
            settled = true
        }
    }

    /** Opens the document, or sends its new text when it differs from what the server holds. */
    suspend fun sync(uri: String, language: String, text: String): DocumentVersion = syncing.withLock {
        // 4 shl 20 = 4,194,304 characters; the check comes first, so a larger text is never sent.
        if (text.length > MAX_TEXT) throw LanguageServerFailure(Kind.LIMIT, message = "The file is too large for the language server")
        val old = held[uri]
        // Unchanged text is answered from `held` before the liveness check, so no notification is
        // sent.
        if (old?.text == text) return DocumentVersion(uri, old.version)
        if (!alive) throw stopped()
        // Versions start at 1 on open and grow by one per change, e.g. open → 1, two edits → 3.
        val version = (old?.version ?: 0) + 1
        // A change event with no range replaces the whole text.
        if (old == null) documents.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, language, version, text)))
        else documents.didChange(DidChangeTextDocumentParams(
            VersionedTextDocumentIdentifier(uri, version), listOf(TextDocumentContentChangeEvent(text))))
        // Recorded only after the notification was handed to lsp4j.
        held[uri] = Held(version, text)
        DocumentVersion(uri, version)
    }

    /**
     * Null when the document is not open.
     */
    fun heldText(uri: String): String? = held[uri]?.text

    suspend fun closeDocument(uri: String): Unit = syncing.withLock {
        // The entry is always dropped; `didClose` goes out only for a held URI while the process
        // lives.
        if (held.remove(uri) != null && alive) documents.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(uri)))
    }

    suspend fun definition(at: DocumentVersion, position: Position) =
        targets(at, position) { documents.definition(DefinitionParams(it, position)) }

    suspend fun implementation(at: DocumentVersion, position: Position) =
        targets(at, position) { documents.implementation(ImplementationParams(it, position)) }

    suspend fun typeDefinition(at: DocumentVersion, position: Position) =
        targets(at, position) { documents.typeDefinition(TypeDefinitionParams(it, position)) }

    /**
     * References come as plain `Location`s, wrapped as `Left` to fit the shape `targets` expects.
     */
    suspend fun references(at: DocumentVersion, position: Position, includeDeclaration: Boolean) =
        targets(at, position) {
            documents.references(ReferenceParams(it, position, ReferenceContext(includeDeclaration)))
                .thenApply { found -> Either.forLeft(found) }
        }

    /**
     * A null answer gives an empty list.
     */
    suspend fun prepareTypeHierarchy(at: DocumentVersion, position: Position) =
        askAt(at, position) { documents.prepareTypeHierarchy(TypeHierarchyPrepareParams(it, position)) }.orEmpty().map(::item)

    /**
     * The cast needs an item from a type hierarchy; a call hierarchy item here throws
     * `ClassCastException`.
     */
    suspend fun supertypes(item: HierarchyItem) =
        ask { documents.typeHierarchySupertypes(TypeHierarchySupertypesParams(item.origin as TypeHierarchyItem)) }
            .orEmpty().map(::item)

    suspend fun subtypes(item: HierarchyItem) =
        ask { documents.typeHierarchySubtypes(TypeHierarchySubtypesParams(item.origin as TypeHierarchyItem)) }
            .orEmpty().map(::item)

    suspend fun prepareCallHierarchy(at: DocumentVersion, position: Position) =
        askAt(at, position) { documents.prepareCallHierarchy(CallHierarchyPrepareParams(it, position)) }.orEmpty().map(::item)

    /**
     * `ranges` lie in the caller (`from`), where it calls `item`.
     */
    suspend fun incomingCalls(item: HierarchyItem) =
        ask { documents.callHierarchyIncomingCalls(CallHierarchyIncomingCallsParams(item.origin as CallHierarchyItem)) }
            .orEmpty().map { HierarchyCall(item(it.from), it.fromRanges) }

    /**
     * `ranges` lie in `item` itself, where it calls `to`.
     */
    suspend fun outgoingCalls(item: HierarchyItem) =
        ask { documents.callHierarchyOutgoingCalls(CallHierarchyOutgoingCallsParams(item.origin as CallHierarchyItem)) }
            .orEmpty().map { HierarchyCall(item(it.to), it.fromRanges) }

    /** The text of a document the server serves under its own scheme. */
    suspend fun textDocumentContent(uri: String): String =
        ask { server.workspaceService.textDocumentContent(TextDocumentContentParams(uri)) }?.text.orEmpty()

    /** Asks the server to shut down and exit, and ends the process if it has not within seconds. */
    internal fun close() {
        // A dead process gets no messages.
        if (!alive) return
        // Runs asynchronously: wait up to 2 s for `shutdown`, send `exit` whatever came back, wait
        // up to 2 s more for the process to end, then destroy it, which has no effect if it
        // already ended.
        server.shutdown().completeOnTimeout(null, 2, TimeUnit.SECONDS).whenComplete { _, _ ->
            runCatching { server.exit() }
            process.onExit().completeOnTimeout(process, 2, TimeUnit.SECONDS).thenRun { process.destroy() }
        }
    }

    /**
     * A `Location` has one range, used as both the declaration and the name; a `LocationLink`
     * gives them apart.
     */
    private suspend fun targets(
        at: DocumentVersion,
        position: Position,
        send: (TextDocumentIdentifier) -> CompletableFuture<Either<List<out Location>, List<out LocationLink>>>,
    ): NavigationResult {
        val found = askAt(at, position, send) ?: return NavigationResult(emptyList())
        return NavigationResult(
            if (found.isLeft) found.left.orEmpty().map { NavigationTarget(it.uri, it.range, it.range) }
            else found.right.orEmpty().map { NavigationTarget(it.targetUri, it.targetRange, it.targetSelectionRange) },
        )
    }

    /** Asks about [position] in the document [at], which must still be the version the server holds. */
    private suspend fun <T> askAt(at: DocumentVersion, position: Position, send: (TextDocumentIdentifier) -> CompletableFuture<T>): T? {
        val line = current(at).text.split('\n').getOrNull(position.line)?.removeSuffix("\r")
        if (line == null || position.character !in 0..line.length) throw LanguageServerFailure(
            Kind.INVALID_POSITION,
            message = "Line ${position.line + 1}, column ${position.character + 1} is outside the file.",
        )
        // The version is checked again after the answer; if the text was synced meanwhile,
        // `STALE_DOCUMENT` discards an answer computed for old text.
        return ask { send(TextDocumentIdentifier(at.uri)) }.also { current(at) }
    }

    private fun current(at: DocumentVersion) = held[at.uri]?.takeIf { it.version == at.version }
        ?: throw LanguageServerFailure(Kind.STALE_DOCUMENT, message = "${at.uri} changed")

    private suspend fun <T> ask(send: () -> CompletableFuture<T>): T? {
        if (!alive) throw stopped()
        val answer = try {
            // lsp4j throws `JsonRpcException` when it cannot write to the closed stream; that
            // counts as a stopped server.
            send()
        } catch (_: JsonRpcException) {
            throw stopped()
        }
        // Registered so the exit hook in `init` can fail this request.
        pending.add(answer)
        return try {
            withTimeout(TIMEOUT) { answer.await() }
        } catch (_: TimeoutCancellationException) {
            throw LanguageServerFailure(Kind.TIMEOUT, message = "it gave no answer in $TIMEOUT")
        } catch (e: ResponseErrorException) {
            val code = e.responseError.code
            // The JSON-RPC MethodNotFound code marks a request the server does not implement; any
            // other code is a remote error.
            val kind = if (code == ResponseErrorCode.MethodNotFound.value) Kind.UNSUPPORTED else Kind.REMOTE
            throw LanguageServerFailure(kind, code, e.responseError.message)
        } finally {
            // Removed on every outcome, so `pending` holds only requests still awaited.
            pending.remove(answer)
        }
    }

    /**
     * The exit code is added only once the process has ended, since `exitValue` throws before
     * that.
     */
    private fun stopped() =
        LanguageServerFailure(Kind.STOPPED, message = "it stopped" + if (alive) "" else " with exit code ${process.exitValue()}")

    private fun provided(provider: Either<Boolean, *>?) = provider != null && (provider.isRight || provider.left)

    /**
     * The kind is the enum name lowercased, e.g. `Class` → "class"; the lsp4j item is kept as
     * `origin` for follow-up calls.
     */
    private fun item(item: TypeHierarchyItem) =
        HierarchyItem(item.uri, item.range, item.selectionRange, item.name, item.detail, item.kind.name.lowercase(), item)

    private fun item(item: CallHierarchyItem) =
        HierarchyItem(item.uri, item.range, item.selectionRange, item.name, item.detail, item.kind.name.lowercase(), item)

    /** Answers what the server asks of its client and follows its progress. */
    private inner class Client : LanguageClient {
        override fun notifyProgress(params: ProgressParams) {
            // Tokens may be strings or numbers; both become strings, so begin and end match.
            val token = params.token.get().toString()
            // Only begin and end change the task set; reports and non-standard values return
            // without touching `state`.
            when (val value = params.value.left) {
                is WorkDoneProgressBegin -> tasks[token] = value.title
                is WorkDoneProgressEnd -> tasks.remove(token)
                else -> return
            }
            // Busy while any task is open; `task` is the title of one open task, not necessarily
            // the latest begun, since `ConcurrentHashMap` keeps no insertion order.
            state.update { it.copy(busy = tasks.isNotEmpty(), task = tasks.values.lastOrNull()) }
        }

        override fun showMessage(params: MessageParams) {
            // Only error messages are kept, and the latest one overwrites the earlier.
            if (params.type == MessageType.Error) state.update { it.copy(problem = params.message) }
        }

        // Progress tokens and registrations are accepted and nothing more is done with them.
        override fun createProgress(params: WorkDoneProgressCreateParams) = CompletableFuture.completedFuture<Void>(null)
        override fun registerCapability(params: RegistrationParams) = CompletableFuture.completedFuture<Void>(null)
        override fun configuration(params: ConfigurationParams) =
            CompletableFuture.completedFuture(params.items.map { null as Any? })
        override fun workspaceFolders() =
            CompletableFuture.completedFuture(listOf(folder))
        // Message requests are answered with no action chosen.
        override fun showMessageRequest(params: ShowMessageRequestParams) = CompletableFuture.completedFuture<MessageActionItem>(null)
        // Telemetry, diagnostics and log messages are dropped.
        override fun telemetryEvent(event: Any?) = Unit
        override fun publishDiagnostics(params: PublishDiagnosticsParams) = Unit
        override fun logMessage(params: MessageParams) = Unit
    }

    private companion object {
        /**
         * Per request, counted from sending to the answer.
         */
        val TIMEOUT = 60.seconds
        const val MAX_TEXT = 4 shl 20
    }
}
