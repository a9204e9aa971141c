package com.altatix.navigation

import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.HierarchyNodeResponse
import com.altatix.languagehost.RunningServer
import com.altatix.languageserver.DocumentVersion
import com.altatix.languageserver.NavigationTarget
import com.altatix.sourceparser.ParseLimit
import java.nio.file.Path
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.Position

class DefaultNavigationManager(

    /** Where a resulting place is remembered. */
    private val handles: HierarchyHandles,
) : NavigationManager {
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
                    retryingOnce(DefaultNavigationManagerPlaceChildrenPlacesClosure(session, at, position)).targets
                }
                "supertypes" -> {
                    val place = withContext(ParseLimit.dispatcher, DefaultNavigationManagerPlaceChildrenPlacesDeclaredClosure(request, position))
                    place?.supertypes.orEmpty().mapNotNull { parent -> definitionOf(at, parent, session) }
                }
                else -> throw NavigationException(400, "A type hierarchy goes to supertypes or subtypes.")
            }

        return targets
            .distinctBy { Triple(it.uri, it.selectionRange.start.line, it.selectionRange.start.character) }
            .map { place ->
                val response = target(root, server.adapter, server.root, place)
                val start = place.selectionRange.start
                val name =
                    text(response.path).let { text ->
                        if (text == null) {
                            response.label.substringAfterLast('/')
                        } else {
                            wordAt(text, start) ?: response.label.substringAfterLast('/')
                        }
                    }
                val handle: HierarchyHandles.Handle =
                    HierarchyHandles.Place(root, server.adapter.id, server.root, place.uri, response.path, start.line, start.character)
                val id = handles.add(handle)
                HierarchyNodeResponse(id, name, response.label, "type", response)
            }
    }
}
