/*
 * Answers editor navigation requests (definition, implementation, type definition, super, usages,
 * call and type hierarchies, library source text) for the folder the language host has open. Each
 * request first goes through structure(), and if a structure navigator answers for the file its
 * answer is returned. Otherwise withServer() finds the file's adapter and project, starts and
 * awaits its language server, syncs the request text and runs a query, retried once by
 * retryingOnce(). target() turns each server location into a project-relative path or a registered
 * library source. The library-source registry and the hierarchy handle table are shared across
 * requests, and folder() empties the registry whenever the open folder changes.
 */
package com.altatix.navigation

import com.altatix.client.request.HierarchyExpandRequest
import com.altatix.client.request.HierarchyRequest
import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.FileTextResponse
import com.altatix.client.response.HierarchyNodeResponse
import com.altatix.client.response.HierarchyResponse
import com.altatix.client.response.NavigationResponse
import com.altatix.client.response.NavigationTargetResponse
import com.altatix.client.response.SymbolUseResponse
import com.altatix.client.response.UsagesResponse
import com.altatix.languagehost.LanguageAdapter
import com.altatix.languagehost.LanguageHost
import com.altatix.languagehost.RunningServer
import com.altatix.languagehost.ServerStart
import com.altatix.languageserver.DocumentVersion
import com.altatix.languageserver.HierarchyItem
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.NavigationResult
import com.altatix.languageserver.NavigationTarget
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import com.altatix.navigation.structure.StructureNavigator
import com.altatix.navigation.structure.StructurePlace
import com.altatix.navigation.structure.helm.HelmNavigator
import com.altatix.navigation.structure.terraform.TerraformNavigator
import com.altatix.sourceparser.ParseLimit
import com.altatix.sourceparser.UsagePlace
import com.altatix.staticanalysis.TestFiles
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.minutes
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode

/**
 * Routes each request to a structure navigator or a language server. isProjectFile decides which
 * folder-relative paths are reported as project files, and indexCallers supplies caller sites for
 * indexUsages.
 */
class DefaultNavigationManager(
    private val servers: LanguageHost,
    private val structures: List<StructureNavigator> = listOf(
        TerraformNavigator(), HelmNavigator(),
    ),
    private val indexCallers: suspend (touched: String, line: Int, character: Int) -> IndexCallers? = NoIndexCallers(),
    private val isProjectFile: suspend (relative: String) -> Boolean,
) : NavigationManager {

    /**
     * Registry of library files that responses point at through library-source paths; folder()
     * clears it when another folder is opened.
     */
    private val sources = LibrarySources()

    /**
     * Table of ids handed out with hierarchy nodes; expand() looks an id up again and treats a
     * missing one as out of date.
     */
    private val handles = HierarchyHandles()

    // Text of a labelled source, but only when it resolves to a file inside the project.
    internal val baseUsages = BaseUsages { source ->
        val folder = folder()
        // relative() is null for a path outside the folder or equal to it, so such sources yield
        // no text here.
        SourceLabel.filePath(source)
            ?.let { relative(folder, Path.of(it)) }
            ?.takeIf { isProjectFile(it) }
            ?.let { text(it) }
    }

    /**
     * The folder the current library sources were registered under; folder() swaps it atomically
     * to detect a change of folder.
     */
    private val sourcesOf = AtomicReference<Path?>()

    /**
     * Read from the host on every use, so adapters added or removed there are seen by the next
     * request.
     */
    private val adapters: List<LanguageAdapter>
        get() = servers.adapters

    override suspend fun definition(request: NavigationRequest): NavigationResponse {
        // A null pair means no navigator answers for the file, and the declaration query goes to
        // the language server instead.
        val (structural, answer) = structure(request, ::definitionAnswer)
            ?: return navigate(
                request, "declaration",
                query = DefinitionQuery(),
            )
        return targets(structural, answer) ?: navigate(
            request, "declaration",
            query = DefinitionQuery(),
        )
    }

    override suspend fun implementation(request: NavigationRequest): NavigationResponse {
        // Structure navigators are never asked here: implementationAnswer() supplies a fixed
        // explanatory answer for any file a navigator answers for.
        val (structural, answer) = structure(request, ::implementationAnswer)
            ?: return navigate(
                request, "implementation",
                query = ImplementationQuery(),
            )
        return targets(structural, answer) ?: navigate(
            request, "implementation",
            query = ImplementationQuery(),
        )
    }

    override suspend fun typeDefinition(request: NavigationRequest): NavigationResponse {
        // Passes its own wording for the empty case, which found() and unloaded() put into their
        // messages.
        val (structural, answer) = structure(request, ::typeDefinitionAnswer)
            ?: return navigate(
                request, "type declaration", "found no type for it",
                TypeDefinitionQuery(),
            )
        return targets(structural, answer) ?: navigate(
            request, "type declaration", "found no type for it",
            TypeDefinitionQuery(),
        )
    }


    override suspend fun superOf(request: NavigationRequest): NavigationResponse {
        // Files a navigator answers for get superOfAnswer()'s fixed answer; all others go to the
        // language server with the refusal and asking steps built from this manager.
        structure(request, ::superOfAnswer)?.let { (navigator, answer) ->
            return targets(navigator, answer)
        }
        return withServer(
            request,
            "super",
            NavigationRefusal(this),
            ServerSuperOf(request, this),
        )
    }

    override suspend fun hierarchy(request: HierarchyRequest): HierarchyResponse {
        // Validated before anything else, so a bad kind or direction is a 400 even for files a
        // structure navigator handles.
        checkHierarchy(request.kind, request.direction)
        val placed = request.place()
        // Only whether a navigator answers matters: any such file is reported as having no
        // hierarchy of the requested kind, and the answer itself is dropped.
        structure(placed, ::hierarchyAnswer)?.let { (navigator, _) ->
            return HierarchyResponse(
                status = "unavailable",
                message = "${navigator.title} has no ${request.kind} hierarchy.",
                server = navigator.title,
            )
        }
        return withServer(
            placed,
            "${request.kind} hierarchy",
            HierarchyRefusal(this),
            ServerHierarchy(request, this),
        )
    }

    /**
     * No kind is passed, so only the direction is validated; the kind is implied by the stored
     * handle.
     */
    override suspend fun expand(request: HierarchyExpandRequest): HierarchyResponse {
        checkHierarchy(null, request.direction)
        val root = folder()
        // A handle made for another workspace folder counts as stale.
        val handle = handles.get(request.id)?.takeIf { it.folder == root }
            ?: throw NavigationException(410, OUT_OF_DATE)
        // The server that made the handle must still be running for the same adapter and project;
        // expanding never starts a server, so a stopped one makes the handle stale.
        val server = servers.running(handle.adapterId, handle.project)
            ?: throw NavigationException(410, OUT_OF_DATE)
        val adapter = server.adapter
        return try {
            // An item handle is expanded through the server's prepared item; a place handle is
            // rebuilt from its file and position, because it came from a word, not a server item.
            when (handle) {
                is HierarchyHandles.Item -> HierarchyResponse(
                    status = "resolved",
                    children = children(root, server, handle.item, request.direction),
                    server = adapter.title,
                )
                is HierarchyHandles.Place -> {
                    // The file is read again so the stored line and character are applied to its
                    // current content; an unreadable file makes the handle stale.
                    val source = text(handle.path) ?: throw NavigationException(
                        410,
                        OUT_OF_DATE,
                    )
                    // The language id is chosen from the file name at the end of the URI, falling
                    // back to the adapter's first language.
                    val language = adapter.languageOf(handle.uri.substringAfterLast('/'))
                        ?: adapter.languages.values.first()
                    // The server gets the current text before it is asked, and the returned
                    // version is what the lookups below run against.
                    val at = server.session.sync(handle.uri, language, source)
                    val children = placeChildren(
                        root,
                        server,
                        at,
                        NavigationRequest(handle.path, source, handle.line, handle.character),
                        Position(handle.line, handle.character),
                        request.direction,
                    )
                    HierarchyResponse(
                        status = "resolved",
                        children = children,
                        server = adapter.title,
                        resolved = true,
                    )
                }
            }
        } catch (e: LanguageServerFailure) {
            // Turns the failure into a response status and message; an invalid position still
            // escapes as a 400 exception from failure().
            failure(e, adapter, server, "hierarchy").let {
                HierarchyResponse(status = it.status, message = it.message, server = it.server)
            }
        }
    }

    /**
     * The functions that call this one, or that it calls, from where the cursor is.
     *
     * Answered as unavailable when the language server draws no call hierarchy.
     */
    internal suspend fun callHierarchy(
        asked: Asked,
        direction: String,
    ): HierarchyResponse {
        val session = asked.session
        val adapter = asked.adapter

        // Servers that do not advertise call hierarchy support are not asked at all.
        if (!session.features.callHierarchy) {
            return HierarchyResponse(
                status = "unavailable",
                message = "The ${adapter.title} language server draws no call hierarchy.",
                server = adapter.title,
            )
        }

        // Only the first prepared item is used; when there is none, a busy server is reported as
        // busy rather than as having found nothing.
        val item =
            retryingOnce(CallHierarchyItems(asked)).firstOrNull()
                ?: return HierarchyResponse(
                    status = "not-found",
                    message = asked.busy() ?: "The ${adapter.title} server finds no function here.",
                    server = adapter.title,
                )

        // node() registers a fresh handle for the root item, so the client can expand it later as
        // well as its children.
        return HierarchyResponse(
            status = "resolved",
            node = node(asked.root, asked.server, item),
            children = children(asked.root, asked.server, item, direction),
            server = adapter.title,
        )
    }

    /**
     * Where the type at the cursor stands in the type hierarchy, and the types in the given
     * [direction] from it.
     */
    internal suspend fun typeHierarchy(
        asked: Asked,
        direction: String,
    ): HierarchyResponse {
        // Same flow as callHierarchy() but without a capability check; an empty preparation with
        // the server busy reports the busy message.
        val item =
            retryingOnce(TypeHierarchyItems(asked)).firstOrNull()
                ?: return HierarchyResponse(
                    status = "not-found",
                    message = asked.busy() ?: "The ${asked.adapter.title} server finds no type here.",
                    server = asked.adapter.title,
                )
        return HierarchyResponse(
            status = "resolved",
            node = node(asked.root, asked.server, item),
            children = children(asked.root, asked.server, item, direction),
            server = asked.adapter.title,
        )
    }

    /**
     * The type hierarchy of a place rather than of an item the server prepared: the word beneath
     * the cursor is read off the source text, resolved to a target, and registered as a place
     * handle whose children are looked up from that position.
     *
     * An empty supertype answer while the server is still busy is reported as not found.
     */
    internal suspend fun placeHierarchy(
        asked: Asked,
        direction: String,
    ): HierarchyResponse {
        // Without a name under the cursor there is nothing to look up, so no handle is registered.
        val name =
            wordAt(asked.request.text, asked.position)
                ?: return HierarchyResponse(
                    status = "not-found",
                    message = "There is no name here.",
                    server = asked.adapter.title,
                )

        // The word itself spans from the cursor to the end of the name.
        val here =
            NavigationTarget(
                asked.at.uri,
                Range(asked.position, asked.position),
                Range(
                    Position(asked.position.line, asked.position.character),
                    Position(asked.position.line, asked.position.character + name.length),
                ),
            )
        // Resolves the cursor place to a project path or a library source, whose path is stored in
        // the handle for reading the file later.
        val target = target(asked.root, asked.adapter, asked.server.root, here)
        // Registered before the children are computed, so the root node carries an id that
        // expand() can rebuild from its position.
        val id =
            handles.add(
                HierarchyHandles.Place(
                    asked.root,
                    asked.adapter.id,
                    asked.server.root,
                    asked.at.uri,
                    target.path,
                    asked.position.line,
                    asked.position.character,
                ),
            )
        // The cursor position is used directly instead of the start of the word.
        val children =
            placeChildren(asked.root, asked.server, asked.at, asked.request, asked.position, direction)
        // No supertypes while the server is still loading may just mean the index is incomplete,
        // so it is reported as not found with the busy message.
        if (children.isEmpty() && direction == "supertypes" && asked.session.readiness.value.busy) {
            return HierarchyResponse(
                status = "not-found",
                message = asked.busy(),
                server = asked.adapter.title,
            )
        }
        // Marked approximate because the node is built from a word on the page rather than from an
        // item the server prepared.
        return HierarchyResponse(
            status = "resolved",
            node = HierarchyNodeResponse(id, name, null, "type", target),
            children = children,
            server = asked.adapter.title,
            approximate = true,
        )
    }
    /**
     * Children of a place-based type node, each registered as a place handle so it can be expanded
     * in turn. Subtypes come from the server's implementation lookup, supertypes from the parsed
     * declaration; any other direction is a 400.
     */
    private suspend fun placeChildren(
        root: Path,
        server: RunningServer,
        at: DocumentVersion,
        request: NavigationRequest,
        position: Position,
        direction: String,
    ): List<HierarchyNodeResponse> {
        val session = server.session

        // Subtypes are asked of the language server; supertypes are read from the parsed declaration
        // and each is resolved to its definition.
        val targets: List<NavigationTarget> =
            when (direction) {
                "subtypes" -> {
                    // Implementations of the type at the position stand for its subtypes; the
                    // request is retried once on a retryable server error.
                    retryingOnce(ImplementationsAt(session, at, position)).targets
                }
                "supertypes" -> {
                    // Parsing runs on the parser's own dispatcher; a position with no declaration
                    // gives no supertypes, and a supertype whose definition cannot be found is
                    // dropped.
                    val place = withContext(ParseLimit.dispatcher, DeclaredTypeAt(request, position))
                    place?.supertypes.orEmpty().mapNotNull { parent -> definitionOf(at, parent, session) }
                }
                else -> throw NavigationException(400, "A type hierarchy goes to supertypes or subtypes.")
            }

        return targets
            .distinctBy { Triple(it.uri, it.selectionRange.start.line, it.selectionRange.start.character) }
            .map { place ->
                val response = target(root, server.adapter, server.root, place)
                val start = place.selectionRange.start
                // The node name is the word at the target's start in its file, falling back to the
                // last path segment of the label when the file is unreadable or no word is there.
                val name =
                    text(response.path).let { text ->
                        if (text == null) {
                            response.label.substringAfterLast('/')
                        } else {
                            wordAt(text, start) ?: response.label.substringAfterLast('/')
                        }
                    }
                // Each child records its own place, so expanding it repeats this lookup from that
                // position.
                val id = handles.add(
                    HierarchyHandles.Place(root, server.adapter.id, server.root, place.uri, response.path, start.line, start.character),
                )
                HierarchyNodeResponse(id, name, response.label, "type", response)
            }
    }

    /**
     * Children of a server-prepared item in the given direction, each wrapped by node() with a new
     * handle. Call ranges are resolved in the caller's file: for outgoing calls that is the item
     * asked about, for incoming calls it is each returned caller.
     */
    private suspend fun children(
        root: Path,
        server: RunningServer,
        item: HierarchyItem,
        direction: String,
    ): List<HierarchyNodeResponse> {
        val session = server.session
        // Directions are matched literally, and an unknown one is a 400.
        return when (direction) {
            "subtypes" -> session.subtypes(item).map {
                node(root, server, it)
            }
            "supertypes" -> session.supertypes(item).map {
                node(root, server, it)
            }
            "outgoing" -> session.outgoingCalls(item).map {
                node(root, server, it.item, it.ranges, item.uri)
            }
            "incoming" -> session.incomingCalls(item).map {
                node(root, server, it.item, it.ranges, it.item.uri)
            }
            else -> throw NavigationException(400, "Unknown direction $direction.")
        }
    }


    /** The hierarchy item behind [handle], or null once it has been swept. */
    suspend fun hierarchyItem(handle: String): HierarchyItem? =
        (handles.get(handle) as? HierarchyHandles.Item)?.item

    /** Turn a hierarchy item into a node with a new handle, its target and the targets of its calls. */
    private suspend fun node(
        root: Path,
        server: RunningServer,
        item: HierarchyItem,
        calls: List<Range> = emptyList(),
        callsIn: String = item.uri,
    ): HierarchyNodeResponse {
        // Every call adds a new handle, even for an item already seen, so the same item can appear
        // under several ids.
        val handle = handles.add(HierarchyHandles.Item(root, server.adapter.id, server.root, item))
        // The target uses the item's selection range, while call sites use each range as both full
        // and selection range.
        return HierarchyNodeResponse(
            handle = handle,
            name = item.name,
            detail = item.detail,
            kind = item.kind,
            target = target(root, server.adapter, server.root, NavigationTarget(item.uri, item.range, item.selectionRange)),
            calls = calls.map { range ->
                target(root, server.adapter, server.root, NavigationTarget(callsIn, range, range))
            },
        )
    }

    /** One definition target (the first), or null if the server finds none. */
    internal suspend fun Asked.definitionOf(
        at: DocumentVersion,
        place: UsagePlace,
    ): NavigationTarget? = definitionOf(at, place, session)

    /**
     * Only the first definition counts. A remote or unsupported failure yields null, so one
     * unresolvable supertype does not fail the whole list; any other failure propagates.
     */
    private suspend fun definitionOf(
        at: DocumentVersion,
        place: UsagePlace,
        session: LanguageServerSession,
    ): NavigationTarget? = try {
        session.definition(at, Position(place.line, place.character)).targets.firstOrNull()
    } catch (failure: LanguageServerFailure) {
        if (failure.kind == LanguageServerFailure.Kind.REMOTE ||
            failure.kind == LanguageServerFailure.Kind.UNSUPPORTED
        ) null else throw failure
    }

    /** The word a position sits on, or null if there is none. */
    private fun wordAt(text: String, position: Position): String? {
        // The text is split on line feeds with a trailing carriage return dropped, and a line past
        // the end gives null.
        val line = text.split('\n').getOrNull(position.line)?.removeSuffix("\r") ?: return null
        // A character equal to the line length is allowed, so a cursor at the end of a line can
        // still pick up the word before it.
        if (position.character > line.length) return null
        // Scans left and right from the cursor over name characters. For "val fooBar = 1" at
        // character 6, start moves to 4 and end to 10, giving "fooBar"; at character 10, just
        // after the word, it gives "fooBar" too.
        var start = position.character
        while (start > 0 && partOfName(line[start - 1])) start--
        var end = position.character
        while (end < line.length && partOfName(line[end])) end++
        return line.substring(start, end).takeIf { it.isNotEmpty() }
    }

    /** Whether the direction can answer for a hierarchy of this kind. */
    private fun checkHierarchy(kind: String?, direction: String) {
        // A null kind (from expand) skips the kind checks and only the direction is validated.
        if (kind != null && kind !in KINDS) {
            throw NavigationException(400, "A hierarchy is of a type or of calls.")
        }
        if (direction !in DIRECTIONS) {
            throw NavigationException(400, "Unknown direction $direction.")
        }
        // Pairs the kind with its directions: "call" with "supertypes" is refused, as is "type"
        // with "incoming".
        if (kind == "type" && direction !in TYPE_DIRECTIONS) {
            throw NavigationException(400, "A type hierarchy goes to supertypes or subtypes.")
        }
        if (kind == "call" && direction in TYPE_DIRECTIONS) {
            throw NavigationException(400, "A call hierarchy goes to callers or callees.")
        }
    }


    /** Every place that uses the symbol: tries the structure lookup first, then navigates and describes the targets. */
    override suspend fun usages(request: NavigationRequest): UsagesResponse {
        // A structure navigator's usages answer is returned as is, without the base-usage
        // bookkeeping below.
        structure(request, ::usagesAnswer)?.let { (navigator, answer) -> return uses(navigator, answer) }
        // Both references go to UsagesQuery and are read after navigate() returns; both are
        // dereferenced with !! below, so they must hold values by then.
        val firstUses = AtomicReference<Int?>(0)
        val bases = AtomicReference<List<BaseUsages.Found>?>(emptyList())
        val answer = navigate(
            request, "usages", "found no usage of it",
            UsagesQuery(bases, firstUses, this, request),
        )
        // Base symbols are named "owner.member" without duplicates and are reported even when the
        // lookup failed.
        val symbols = bases.get()!!.map { "${it.owner}.${it.member}" }.distinct()
        // A failed or empty lookup keeps its status and message and lists no uses.
        if (answer.status != "resolved") {
            return UsagesResponse(status = answer.status, message = answer.message, server = answer.server, symbols = symbols)
        }
        // Builds one attribution per target: the first uses get none, then each base's owner once
        // per target it contributed. With firstUses 3 and one base "A" with two targets, via is
        // [null, null, null, "A", "A"]; zip stops at the shorter list.
        val via = List<String?>(firstUses.get()!!) { null } + bases.get()!!.flatMap { base -> base.targets.map { base.owner } }
        return UsagesResponse("resolved", describe(answer.targets.zip(via), request), server = answer.server, symbols = symbols)
    }

    override suspend fun indexUsages(request: NavigationRequest): UsagesResponse {
        // Library files are never indexed, so they get an immediate not-found.
        if (request.file.startsWith(LibrarySource.PREFIX)) return UsagesResponse("not-found", server = INDEX, indexed = true)
        // Called for its effects alone: it throws 409 without a folder and clears library sources
        // after a folder change.
        folder()
        // The index takes one-based lines, hence the +1; an absent or empty result is not found.
        val callers = indexCallers(request.file, request.line + 1, request.character)
            ?.takeIf { it.sites.isNotEmpty() }
            ?: return UsagesResponse("not-found", server = INDEX, indexed = true)
        val result = mutableListOf<NavigationTargetResponse>()
        // Sites are deduplicated and grouped per path so each file is read once; the requested
        // file uses the request's text, so unsaved edits count.
        for ((path, lines) in callers.sites.distinct().groupBy({ it.first }, { it.second })) {
            val contents = (if (path == request.file) request.text else text(path)) ?: continue
            val lineTexts = contents.split('\n')
            for (line in lines) {
                val target = lineTexts.getOrNull(line - 1)
                    ?.let { wordAt(it, callers.name) }
                    ?.let { character ->
                        NavigationTargetResponse(
                            path, line - 1, character, line - 1, character + callers.name.length,
                            external = false, label = path,
                        )
                    } ?: continue
                result.add(target)
            }
        }
        // When no site survives the word match, the answer is not found, even if the index
        // returned sites.
        if (result.isEmpty()) return UsagesResponse("not-found", server = INDEX, indexed = true)
        // Index results carry no base attribution, so each is paired with null.
        return UsagesResponse("resolved", describe(result.map { it to null }, request), server = INDEX, indexed = true)
    }

    /** Column of the first occurrence of [name] in [line] that stands as a whole word, or null. */
    private fun wordAt(line: String, name: String): Int? {
        // Finds the first whole-word match, moving one past each rejected hit. For "id" in "valid
        // id", the hit at 3 follows "l" and is skipped; the hit at 6 has a space before it and
        // nothing after, so 6 is returned.
        var from = 0
        while (true) {
            val at = line.indexOf(name, from).takeIf { it >= 0 } ?: return null
            val before = line.getOrNull(at - 1)
            val after = line.getOrNull(at + name.length)
            if (!partOfName(before) && !partOfName(after)) return at
            from = at + 1
        }
    }



    // Whether the character can be part of an identifier: a letter, a digit or an underscore.
    private fun partOfName(c: Char?) = c != null && (c.isLetterOrDigit() || c == '_')

    // The base usages of the symbol at `position`; library files and files no adapter handles have none.
    internal suspend fun basesOf(
        session: LanguageServerSession,
        at: DocumentVersion,
        request: NavigationRequest,
        position: Position,
    ): List<BaseUsages.Found> {
        // Library files and files no adapter gives a language for have no base usages.
        if (request.file.startsWith(LibrarySource.PREFIX)) return emptyList()
        // The adapter found for the request's file also maps every other file name to its language
        // in the lookup.
        val adapter = adapters.firstOrNull { it.languageOf(request.file) != null } ?: return emptyList()
        return baseUsages.find(
            session,
            at,
            request.file,
            request.text,
            UsagePlace(position.line, position.character),
        ) { adapter.languageOf(it) }
    }

    /**
     * Turns each target and its optional owner into a described use inside a child coroutine
     * scope, so a failure in one description cancels the rest.
     */
    private suspend fun describe(
        targets: List<Pair<NavigationTargetResponse, String?>>,
        request: NavigationRequest,
    ): List<SymbolUseResponse> = coroutineScope(DescribeUses(targets, request, this))

    internal fun around(lines: List<String>, from: Int, to: Int) =
        (from.coerceAtLeast(0) until to.coerceAtMost(lines.size))
            .map { lines[it].removeSuffix("\r") }

    // The source of the file at `path`: a project file read off disk, or a library file read through the library
    // sources. Null when it cannot be read.
    internal suspend fun text(path: String): String? {
        // Library sources are read through source(); one that is gone gives null instead of the
        // 404.
        if (path.startsWith(LibrarySource.PREFIX)) {
            return try {
                source(path).text
            } catch (e: NavigationException) {
                null
            }
        }
        // Both sides are absolute and normalized, so a path like "../other/file" resolves outside
        // the folder and gives null.
        val base = folder().toAbsolutePath().normalize()
        val file = base.resolve(path).normalize()
        if (!file.startsWith(base)) return null
        // Read on the IO dispatcher so the read can be interrupted on cancellation. CRLF becomes
        // LF so positions line up with the split('\n') used elsewhere, and any read error gives
        // null.
        return runInterruptible(Dispatchers.IO) { runCatching { Files.readString(file).replace("\r\n", "\n") }.getOrNull() }
    }

    override suspend fun source(path: String): FileTextResponse {
        // Calling folder() first clears sources registered for an earlier folder, so their paths
        // now fail with 404.
        folder()
        val source = sources.find(path)
            ?: throw NavigationException(404, LibrarySources.GONE)
        val adapter = adapters.firstOrNull { it.id == source.adapterId }
        // An empty project means the source belongs to the open folder itself.
        val project = source.project.ifEmpty { folder().toString() }
        // The session is null when that server is not running; read() receives it either way.
        val session = servers.running(source.adapterId, Path.of(project))?.session
        val text = sources.read(source, adapter, session)
        // The returned text has LF endings, but the hash and the line-ending flag are taken from
        // the text as read. The hash is cut to its first 16 characters.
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
        query: suspend (LanguageServerSession, DocumentVersion, Position) -> NavigationResult,
    ): NavigationResponse = withServer(request, operation, NavigationRefusal(this)) {
        // The query runs against this request's session, document version and position, retried
        // once on a retryable error.
        val result = retryingOnce(AskedQuery(query, this))
        found(result.targets, nothing)
    }

    /**
     * Render what a server found, or say why it found nothing.
     */
    internal suspend fun Asked.found(
        targets: List<NavigationTarget>,
        nothing: String
    ): NavigationResponse {
        // Found targets win outright; otherwise the empty case is explained as busy, then as a
        // partly loaded project, then with the host's not-found note. The message is null when the
        // host has no note.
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
        // The current task is shown in lower case, or "loading the project" when the server names
        // none.
        val turn = session.readiness.value
        if (!turn.busy) return null
        return "The ${adapter.title} language server is still ${turn.task?.lowercase() ?: "loading the project"}; " +
            "try again when it is done."
    }

    private fun Asked.unloaded(nothing: String): String? {
        // Only a readiness problem makes the answer "unavailable"; without one the caller falls
        // through to a plain not-found.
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
        // Steps run in order: open folder, file origin, adapter, project, server start, readiness
        // wait, text sync, then the question. Each early refusal goes through the caller's
        // builder.
        val root = folder()
        val origin = origin(root, request.file)
        val adapter = origin.adapter ?: return refused(
            "unavailable",
            "No language server follows references in .${origin.name.substringAfterLast('.', origin.name)} files.",
            null
        )
        // A library source keeps the project it was registered with; a project file's project is
        // decided by the adapter from its absolute path.
        val folder = origin.project ?: adapter.projectOf(root, root.resolve(request.file.trimStart('/')).normalize())
        // A server that cannot start is refused as unavailable with the host's reason.
        val running = when (val start = servers.start(adapter, folder)) {
            is ServerStart.Unavailable -> return refused("unavailable", start.reason, adapter.title)
            is ServerStart.Running -> start.server
        }
        return try {
            val session = running.session
            // Waits up to PATIENCE for the server, with the adapter's own settle setting.
            session.awaitReady(PATIENCE, adapter.settle)
            // A file the adapter has no language for falls back to the adapter's first language id.
            val language = adapter.languageOf(origin.name) ?: adapter.languages.values.first()
            // The request's text is synced before asking, so answers match the editor's content,
            // not the file on disk.
            val at = session.sync(origin.uri, language, request.text)
            ask(Asked(request, root, adapter, running, at, Position(request.line, request.character)))
        } catch (failure: LanguageServerFailure) {
            // Server failures during waiting, syncing or asking become the caller's refusal type,
            // with the status and message chosen by failure().
            failure(failure, adapter, running, operation).let { refused(it.status, it.message, it.server) }
        }
    }

    /**
     * Builds the navigation response for a refused request.
     */
    internal fun refusal(status: String, message: String?, server: String?) =
        NavigationResponse(status, message = message, server = server)

    /**
     * Builds the hierarchy response for a refused request.
     */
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
        // The folder is resolved before switching to the IO dispatcher, so a missing folder fails
        // with 409 first.
        val root = folder()
        return runInterruptible(Dispatchers.IO) {
            // Files outside the folder, or library sources not made by a structure navigator, are
            // never given to a navigator.
            val file = structureFile(root, request.file) ?: return@runInterruptible null
            // The first navigator in list order that answers for the file is used.
            val navigator = structures.firstOrNull { it.answers(root, file) } ?: return@runInterruptible null
            navigator to ask(navigator, StructurePlace(root, file, request.text, request.line, request.character))
        }
    }

    /**
      * Navigation targets for the hits of a structure answer, or a not-found response when it has
      * none. Each hit is placed by [place].
      */
    private fun targets(navigator: StructureNavigator, answer: StructureAnswer): NavigationResponse {
        // An answer with no hits keeps the navigator's message and is reported as not found.
        if (answer.hits.isEmpty()) return NavigationResponse(
            status = "not-found", message = answer.message, server = navigator.title
        )
        val root = folder()
        // Equal hits are reported once, in the order the navigator gave them.
        val responses = answer.hits.distinct().map { hit ->
            val (path, label, external) = place(root, hit)
            NavigationTargetResponse(
                path = path,
                line = hit.line,
                character = hit.character,
                endLine = hit.endLine,
                endCharacter = hit.endCharacter,
                external = external,
                label = label,
                kind = hit.kind,
                note = hit.note
            )
        }
        return NavigationResponse(
            status = "resolved", targets = responses, server = navigator.title
        )
    }

    private fun uses(
        navigator: StructureNavigator, answer: StructureAnswer
    ): UsagesResponse {
        // Same not-found rule as targets().
        if (answer.hits.isEmpty()) return UsagesResponse(
            status = "not-found", message = answer.message, server = navigator.title
        )
        val root = folder()
        val responses = answer.hits.distinct().map { hit ->
            val (path, label, external) = place(root, hit)
            // Hit kinds listed in WRITES are reported as writes and every other kind as a
            // reference; test files are flagged by path.
            SymbolUseResponse(
                path = path,
                line = hit.line,
                character = hit.character,
                endLine = hit.endLine,
                endCharacter = hit.endCharacter,
                external = external,
                label = label,
                usage = if (hit.kind in WRITES) "write" else "reference",
                container = hit.container,
                test = TestFiles.isTest(path),
                preview = hit.preview
            )
        }
        // Project files sort before library sources (false before true), then by path, line,
        // character and label.
        val sorted = responses.sortedWith(compareBy(
            SymbolUseResponse::external, SymbolUseResponse::path, SymbolUseResponse::line,
            SymbolUseResponse::character, SymbolUseResponse::label
        ))
        return UsagesResponse(status = "resolved", uses = sorted, server = navigator.title)
    }

    /**
      * The path, label and external flag of a hit: relative to the folder when the file is in it and
      * not under `.terraform`, a registered library source otherwise.
      */
    private fun place(root: Path, hit: StructureHit): Triple<String, String, Boolean> {
        // A file in the folder is reported by its relative path unless any segment is
        // ".terraform"; such files, and files outside the folder, are registered as library
        // sources under STRUCTURE.
        relative(root, hit.file)
            ?.takeUnless { ".terraform" in it.split('/') }
            ?.let { Triple(it, it, false) }?.let { return it }
        val source = sources.register(hit.file.toUri().toString(), STRUCTURE, root.toString())
        return Triple(source.path, source.label, true)
    }

    /**
      * The file a request names for structure navigation: a path inside the folder, or a structure
      * library source whose file lies under the folder; null for anything else.
      */
    private fun structureFile(root: Path, file: String): Path? {
        // A relative path must resolve strictly below the folder; the folder itself is rejected.
        if (!file.startsWith(LibrarySource.PREFIX)) {
            val path = root.resolve(file.trimStart('/')).normalize()
            return path.takeIf { path.startsWith(root) && it != root }
        }
        // Only file-backed sources registered by a structure navigator count, and their file must
        // still lie under the folder.
        val source = sources.find(file)?.takeIf { it.adapterId == STRUCTURE && it.isFile }
        val path = source?.let { Path.of(URI(it.uri)) } ?: return null
        return path.takeIf { it.startsWith(root) }
    }

    /** One call, or two when the first failed in a way that a second attempt cures. */
    internal suspend fun <T> retryingOnce(ask: suspend () -> T): T {
        // Retries only remote errors whose code is in RETRYABLE, and only once; a second failure,
        // or any other failure, propagates.
        return try {
            ask()
        } catch (failure: LanguageServerFailure) {
            if (failure.kind != LanguageServerFailure.Kind.REMOTE || failure.code !in RETRYABLE) throw failure
            ask()
        }
    }

    /**
     * Maps a server failure to a response and logs it to standard error.
     */
    private fun failure(
        e: LanguageServerFailure, adapter: LanguageAdapter, server: RunningServer, operation: String
    ): NavigationResponse {
        val title = adapter.title
        System.err.println("Navigation: the $title language server failed ($operation): $e")
        return when (e.kind) {
            // An invalid position is the request's fault, so it escapes as a 400 instead of
            // becoming a response.
            LanguageServerFailure.Kind.INVALID_POSITION -> throw NavigationException(400, e.message ?: "That position is outside the file.")
            LanguageServerFailure.Kind.STALE_DOCUMENT -> NavigationResponse(
                status = "stale", message = "The file changed while the reference was being resolved.", server = title
            )
            LanguageServerFailure.Kind.UNSUPPORTED -> unavailable(adapter, "The $title language server does not find the $operation of a reference.")
            LanguageServerFailure.Kind.TIMEOUT -> unavailable(adapter, "The $title language server did not answer in time. It may still be loading the project; try again shortly.")
            LanguageServerFailure.Kind.REMOTE -> unavailable(adapter, "The $title language server could not resolve it. Try again.")
            LanguageServerFailure.Kind.LIMIT -> unavailable(adapter, "${e.message}.")
            else -> {
                // Any failure kind not listed above stops the server, so the next request starts a
                // new one.
                servers.stop(server)
                unavailable(adapter, "The $title language server stopped. The next attempt starts it again.")
            }
        }
    }

    /**
      * Where a request's file is read from, whichever way the request named it: a repository path or
      * a `lib:` identifier of an open library source.
      */
    private fun origin(root: Path, file: String): Origin {
        if (!file.startsWith(LibrarySource.PREFIX)) {
            val path = root.resolve(file.trimStart('/')).normalize()
            // Paths that resolve outside the folder (such as "../x") or to the folder itself (such
            // as "" or "/") are refused with 400.
            if (!path.startsWith(root) || path == root) throw NavigationException(400, "$file is not a file of the open folder.")
            // The adapter is null when none knows the file's language; withServer() then answers
            // unavailable.
            return Origin(uri = path.toUri().toString(), adapter = adapters.firstOrNull { it.languageOf(file) != null }, name = file)
        }
        val source = sources.find(file) ?: throw NavigationException(
            404, LibrarySources.GONE
        )
        // A library source reuses the adapter that registered it, and its stored project unless
        // that is empty.
        return Origin(
            uri = source.uri,
            adapter = adapters.firstOrNull { it.id == source.adapterId },
            name = source.label, project = source.project.ifEmpty { null }?.let(Path::of)
        )
    }

    /**
      * The response for one target a server returned: relative to the folder when it is a project
      * file, a registered library source otherwise.
      */
    private suspend fun target(
        root: Path, adapter: LanguageAdapter, server: Path, target: NavigationTarget
    ): NavigationTargetResponse {
        // The selection range, not the full range, gives the reported start and end.
        val at = target.selectionRange
        val file = SourceLabel.filePath(target.uri)?.let { relative(root, Path.of(it)) }
        // Only paths isProjectFile accepts count as project files; other files, even under the
        // folder, are served as library sources.
        val project = file?.takeIf { isProjectFile(it) }
        val (path, label) = if (project != null) project to project else {
            val source = sources.register(target.uri, adapter.id, server.toString())
            source.path to source.label
        }
        return NavigationTargetResponse(
            path = path, line = at.start.line, character = at.start.character,
            endLine = at.end.line, endCharacter = at.end.character,
            external = project == null, label = label
        )
    }


    // the path below the folder, "/"-separated, trying the folder as given and then
    // as resolved on disk; null when the path is outside the folder or is the folder itself
    private fun relative(root: Path, path: Path): String? {
        // Tries the folder as given, then with links resolved on disk, so a path reached through
        // either form maps to the same relative string. A path equal to the folder relativizes to
        // an empty string and gives null.
        val normal = path.normalize()
        val base =
            listOf(root, runCatching { root.toRealPath() }.getOrDefault(root))
                .firstOrNull { normal.startsWith(it) } ?: return null
        return base.relativize(normal).joinToString("/").takeIf { it.isNotEmpty() }
    }

    /**
     * Every entry point goes through here: with no folder open the request fails with 409.
     */
    private fun folder(): Path = run {
        servers.folder() ?: throw NavigationException(
            409,
            "Open a folder first.",
        )
    }.also { opened ->
        // library sources belong to the folder that asked; another folder starts without them
        if (sourcesOf.getAndSet(opened) != opened) sources.clear()
    }

    // the answer for a request the language cannot navigate
    private fun unavailable(adapter: LanguageAdapter, message: String) = NavigationResponse(
        "unavailable",
        message = message,
        server = adapter.title,
    )

    /**
     * Structure navigators answer definitions themselves.
     */
    private fun definitionAnswer(navigator: StructureNavigator, place: StructurePlace) = navigator.definition(place)

    /**
     * A fixed answer that points the user at Go to Definition and Find Usages instead.
     */
    private fun implementationAnswer(navigator: StructureNavigator, place: StructurePlace): StructureAnswer {
        return StructureAnswer.none(
            "${navigator.title} has no implementations to go to: Go to " +
                "Definition follows a reference, Find Usages lists what reads it.",
        )
    }

    private fun typeDefinitionAnswer(navigator: StructureNavigator, place: StructurePlace): StructureAnswer {
        return StructureAnswer.none(
            "${navigator.title} has no types to go to: Go to Definition follows a reference.",
        )
    }

    private fun superOfAnswer(navigator: StructureNavigator, place: StructurePlace): StructureAnswer {
        return StructureAnswer.none(
            "${navigator.title} has no supertypes: Go to Definition follows a reference.",
        )
    }

    /**
     * hierarchy() only checks that a navigator answers, so this answer is never read.
     */
    private fun hierarchyAnswer(navigator: StructureNavigator, place: StructurePlace): StructureAnswer {
        return StructureAnswer.none("")
    }

    /**
     * Structure navigators answer usages themselves.
     */
    private fun usagesAnswer(navigator: StructureNavigator, place: StructurePlace) = navigator.usages(place)

    private fun basesOfLanguage(adapter: LanguageAdapter, text: String) =
        adapter.languageOf(text)

    // sort keys for usages: project code before libraries, code before tests, then by place
    private fun usesByExternal(use: SymbolUseResponse): Comparable<*>? = use.external

    private fun usesByTest(use: SymbolUseResponse): Comparable<*>? = use.test

    private fun usesByPath(use: SymbolUseResponse): Comparable<*>? = use.path

    private fun usesByLine(use: SymbolUseResponse): Comparable<*>? = use.line

    private fun usesByCharacter(use: SymbolUseResponse): Comparable<*>? = use.character

    // one request resolved to its folder, language, server and document position
    internal class Asked(
        val request: NavigationRequest,
        val root: Path,
        val adapter: LanguageAdapter,
        val server: RunningServer,
        val at: DocumentVersion,
        val position: Position,
    ) {
        /**
         * Shorthand for the running server's session.
         */
        inline val session
            get() = server.session
    }


    /**
     * How a request's file reaches a server: its document URI, the adapter that handles it, the
     * name used to pick a language, and a project path when a library source already has one.
     */
    private class Origin(
        val uri: String,
        val adapter: LanguageAdapter?,
        val name: String,
        val project: Path? = null,
    )

    internal companion object {
        /**
         * Server name reported for answers that come from the index.
         */
        const val INDEX = "Index"
        /**
         * How long withServer() waits for a server to become ready.
         */
        val PATIENCE = 30.toDuration(DurationUnit.SECONDS)
        const val CONTEXT = 3

        // Server error codes after which a request may be sent again.
        val RETRYABLE = setOf(
            ResponseErrorCode.ContentModified.value,
            ResponseErrorCode.ServerCancelled.value,
        )
        /**
         * Adapter id under which structure library sources are registered and recognised again.
         */
        const val STRUCTURE = "structure"
        /**
         * Structure hit kinds that count as writes in usage results.
         */
        val WRITES = setOf("argument", "tfvars", "default", "override", "parent", "subchart")
        const val OUT_OF_DATE = "This hierarchy is out of date. Open it again."
        /**
         * The allowed hierarchy kinds, and the directions each kind accepts.
         */
        val KINDS = setOf("type", "call")
        val TYPE_DIRECTIONS = setOf("supertypes", "subtypes")
        val DIRECTIONS = TYPE_DIRECTIONS + setOf("incoming", "outgoing")
    }
}
