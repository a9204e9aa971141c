package com.altatix.navigation

import com.altatix.client.response.HierarchyNodeResponse
import com.altatix.client.response.HierarchyResponse
import com.altatix.languageserver.NavigationTarget
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

internal class DefaultNavigationManager(
    private val handles: HierarchyHandles,
) : NavigationManager {

    /**
     * The functions that call this one, or that it calls, from where the cursor is.
     *
     * Answered as unavailable when the language server draws no call hierarchy.
     */
    suspend fun callHierarchy(
        asked: Asked,
        direction: String,
    ): HierarchyResponse {
        val session = asked.session
        val adapter = asked.adapter

        if (!session.features.callHierarchy) {
            return HierarchyResponse(
                status = "unavailable",
                message = "The ${adapter.title} language server draws no call hierarchy.",
                language = adapter.title,
            )
        }

        val item =
            retryingOnce(DefaultNavigationManagerCallHierarchyItemClosure(asked)).firstOrNull()
                ?: return HierarchyResponse(
                    status = "not-found",
                    message = busy(asked) ?: "The ${adapter.title} server finds no function here.",
                    language = adapter.title,
                )

        return HierarchyResponse(
            status = "resolved",
            node = node(asked.root, asked.server, item),
            children = children(asked.root, asked.server, item, direction),
            language = adapter.title,
        )
    }

    /**
     * Where the type at the cursor stands in the type hierarchy, and the types in the given
     * [direction] from it.
     */
    suspend fun typeHierarchy(
        asked: Asked,
        direction: String,
    ): HierarchyResponse {
        val item =
            retryingOnce(DefaultNavigationManagerTypeHierarchyItemClosure(asked)).firstOrNull()
                ?: return HierarchyResponse(
                    status = "not-found",
                    message = busy(asked) ?: "The ${asked.adapter.title} server finds no type here.",
                    language = asked.adapter.title,
                )
        return HierarchyResponse(
            status = "resolved",
            node = node(asked.root, asked.server, item),
            children = children(asked.root, asked.server, item, direction),
            language = asked.adapter.title,
        )
    }

    /**
     * The type hierarchy of a place rather than of an item the server prepared: the word beneath
     * the cursor is read off the source text, resolved to a target, and registered as a place
     * handle whose children are looked up from that position.
     *
     * An empty supertype answer while the server is still busy is reported as not found.
     */
    suspend fun placeHierarchy(
        asked: Asked,
        direction: String,
    ): HierarchyResponse {
        val name =
            wordAt(asked.request.text, asked.position)
                ?: return HierarchyResponse(
                    status = "not-found",
                    message = "There is no name here.",
                    language = asked.adapter.title,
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
        val target = target(asked.root, asked.adapter, asked.server.root, here)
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
        val children =
            placeChildren(asked.root, asked.server, asked.at, asked.request, asked.position, direction)
        if (children.isEmpty() && direction == "supertypes" && asked.session.readiness.value.busy) {
            return HierarchyResponse(
                status = "not-found",
                message = busy(asked),
                language = asked.adapter.title,
            )
        }
        return HierarchyResponse(
            status = "resolved",
            node = HierarchyNodeResponse(id, name, null, "type", target),
            children = children,
            language = asked.adapter.title,
            approximate = true,
        )
    }
}
