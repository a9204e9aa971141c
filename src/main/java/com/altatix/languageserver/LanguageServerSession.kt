package com.altatix.languageserver

import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Path
import kotlin.time.Duration
import kotlinx.coroutines.flow.StateFlow
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/** One document as the server holds it: its URI and the version last sent. */
data class DocumentVersion(val uri: String, val version: Int)

/** A place a server answered with: the whole declaration and the name within it. */
data class NavigationTarget(val uri: String, val range: Range, val selectionRange: Range)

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

class LanguageServerFailure(val kind: Kind, val code: Int? = null, message: String? = null) : Exception(message) {
    enum class Kind { REMOTE, UNSUPPORTED, INVALID_POSITION, STALE_DOCUMENT, TIMEOUT, LIMIT, STOPPED }
}

/** A conversation with one language server over [input] and [output], rooted at [root]. */
class LanguageServerSession internal constructor(input: InputStream, output: OutputStream, private val root: Path) {

    lateinit var features: Features
        private set

    val readiness: StateFlow<Readiness> get() = TODO("issue 5")

    /** Sends `initialize` and `initialized`. */
    internal suspend fun initialize(): Unit = TODO("issue 5")

    /** Waits up to [patience] for the server to be idle for [settle]. */
    suspend fun awaitReady(patience: Duration, settle: Duration): Unit = TODO("issue 5")

    /** Opens the document, or sends its new text when it differs from what the server holds. */
    suspend fun sync(uri: String, language: String, text: String): DocumentVersion = TODO("issue 5")

    fun heldText(uri: String): String? = TODO("issue 5")

    suspend fun closeDocument(uri: String): Unit = TODO("issue 5")

    suspend fun definition(at: DocumentVersion, position: Position): NavigationResult = TODO("issue 5")

    suspend fun implementation(at: DocumentVersion, position: Position): NavigationResult = TODO("issue 5")

    suspend fun typeDefinition(at: DocumentVersion, position: Position): NavigationResult = TODO("issue 5")

    suspend fun references(at: DocumentVersion, position: Position, includeDeclaration: Boolean): NavigationResult =
        TODO("issue 5")

    suspend fun prepareTypeHierarchy(at: DocumentVersion, position: Position): List<HierarchyItem> = TODO("issue 5")

    suspend fun supertypes(item: HierarchyItem): List<HierarchyItem> = TODO("issue 5")

    suspend fun subtypes(item: HierarchyItem): List<HierarchyItem> = TODO("issue 5")

    suspend fun prepareCallHierarchy(at: DocumentVersion, position: Position): List<HierarchyItem> = TODO("issue 5")

    suspend fun incomingCalls(item: HierarchyItem): List<HierarchyCall> = TODO("issue 5")

    suspend fun outgoingCalls(item: HierarchyItem): List<HierarchyCall> = TODO("issue 5")

    /** The text of a document the server serves under its own scheme. */
    suspend fun textDocumentContent(uri: String): String = TODO("issue 5")

    /** Asks the server to shut down and exit. */
    internal fun close(): Unit = TODO("issue 5")
}
