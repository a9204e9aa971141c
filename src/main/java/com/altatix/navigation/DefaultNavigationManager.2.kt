package com.altatix.navigation

import com.altatix.client.request.HierarchyExpandRequest
import com.altatix.client.request.HierarchyRequest
import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.HierarchyResponse
import com.altatix.client.response.NavigationResponse
import com.altatix.languagehost.LanguageHost
import com.altatix.languageserver.LanguageServerFailure
import org.eclipse.lsp4j.Position

internal class DefaultNavigationManager(
    private val servers: LanguageHost,
    private val handles: HierarchyHandles,
) : NavigationManager {

    override suspend fun superOf(request: NavigationRequest): NavigationResponse {
        structure(request) { superOfAt(it) }?.let { (navigator, answer) ->
            return targets(navigator, answer)
        }
        return withServer(
            request,
            "super",
            DefaultNavigationManagerSuperOfClosure4(this),
            DefaultNavigationManagerSuperOfClosure5(request, this),
        )
    }

    override suspend fun hierarchy(request: HierarchyRequest): HierarchyResponse {
        checkHierarchy(request.kind, request.direction)
        val placed = request.place()
        structure(placed) { hierarchyAt(it) }?.let { (navigator, _) ->
            return HierarchyResponse(
                status = "unavailable",
                message = "${navigator.title} has no ${request.kind} hierarchy.",
                server = navigator.title,
            )
        }
        return withServer(
            request.place(),
            "${request.kind} hierarchy",
            DefaultNavigationManagerHierarchyClosure4(this),
            DefaultNavigationManagerHierarchyClosure5(request, this),
        )
    }

    override suspend fun expand(request: HierarchyExpandRequest): HierarchyResponse {
        checkHierarchy(null, request.direction)
        val root = folder()
        // A handle made for another workspace folder counts as stale.
        val handle = handles.get(request.id)?.takeIf { it.folder == root }
            ?: throw NavigationException(410, "This hierarchy is out of date. Open it again.")
        val server = servers.running(handle.adapterId, handle.project)
            ?: throw NavigationException(410, "This hierarchy is out of date. Open it again.")
        val adapter = server.adapter
        return try {
            when (handle) {
                is HierarchyHandles.Item -> HierarchyResponse(
                    status = "resolved",
                    children = children(root, server, handle.item, request.direction),
                    server = adapter.title,
                )
                is HierarchyHandles.Place -> {
                    val source = text(handle.path) ?: throw NavigationException(
                        410,
                        "This hierarchy is out of date. Open it again.",
                    )
                    val language = adapter.languageOf(handle.uri.substringAfterLast('/'))
                        ?: adapter.languages.values.first()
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
            failure(e, adapter, server, "hierarchy").let {
                HierarchyResponse(status = it.status, message = it.message, server = it.server)
            }
        }
    }
}
