package com.altatix.navigation

import com.altatix.client.response.HierarchyNodeResponse
import com.altatix.languagehost.RunningServer
import com.altatix.languageserver.DocumentVersion
import com.altatix.languageserver.HierarchyItem
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.NavigationTarget
import com.altatix.sourceparser.UsagePlace
import java.nio.file.Path
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

class DefaultNavigationManager(
    private val store: CheckoutStore,
    private val manager: LanguageHostManager,
    private val writableRoots: Set<Path>,
    private val maxResults: Int = 500,
) : NavigationManager {

    private val handles = HierarchyHandles()

    /** The hierarchy item behind [handle], or null once it has been swept. */
    fun hierarchyItem(handle: String): HierarchyItem? =
        (handles.resolve(handle) as? HierarchyHandles.Item)?.item

    /** Turn a hierarchy item into a node with a new handle, its target and the targets of its calls. */
    private suspend fun node(
        root: Path,
        server: RunningServer,
        item: HierarchyItem,
        calls: List<Range> = emptyList(),
        callsIn: String = item.uri,
    ): HierarchyNodeResponse {
        val handle = handles.add(HierarchyHandles.Item(root, server.adapter.id, server.root, item))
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
    private suspend fun Asked.definitionOf(
        at: DocumentVersion,
        place: UsagePlace,
    ): NavigationTarget? = definitionOf(at, place, session)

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
        val line = text.split('\n').getOrNull(position.line)?.removeSuffix("\r") ?: return null
        if (position.character > line.length) return null
        var start = position.character
        while (start > 0 && partOfName(line[start - 1])) start--
        var end = position.character
        while (end < line.length && partOfName(line[end])) end++
        return line.substring(start, end).takeIf { it.isNotEmpty() }
    }

    /** Whether the direction can answer for a hierarchy of this kind. */
    private fun checkHierarchy(kind: String?, direction: String) {
        if (kind != null && kind !in KINDS) {
            throw NavigationException(400, "A hierarchy is of a type or of calls.")
        }
        if (direction !in DIRECTIONS) {
            throw NavigationException(400, "Unknown direction $direction.")
        }
        if (kind == "type" && direction !in TYPE_DIRECTIONS) {
            throw NavigationException(400, "A type hierarchy goes to supertypes or subtypes.")
        }
        if (kind == "call" && direction in TYPE_DIRECTIONS) {
            throw NavigationException(400, "A call hierarchy goes to callers or callees.")
        }
    }

    private companion object {
        val KINDS = setOf("type", "call")
        val TYPE_DIRECTIONS = setOf("supertypes", "subtypes")
        val DIRECTIONS = setOf("supertypes", "subtypes", "callers", "callees")
    }
}
