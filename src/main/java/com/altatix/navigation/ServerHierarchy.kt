/*
 * Chooses how a hierarchy request is answered. A request of kind "call" always goes to the
 * manager's call hierarchy. Any other kind uses the type hierarchy when the session's features
 * report it, and otherwise the place-based hierarchy. The request's direction is passed through in
 * every case.
 */
package com.altatix.navigation

import com.altatix.client.request.HierarchyRequest
import com.altatix.client.response.HierarchyResponse

/** A live hierarchy request answered from the server. */
internal class ServerHierarchy(
    private val request: HierarchyRequest,
    private val manager: DefaultNavigationManager,
) : suspend (DefaultNavigationManager.Asked) -> HierarchyResponse {
    override suspend fun invoke(asked: DefaultNavigationManager.Asked): HierarchyResponse {
        return when {
            request.kind == "call" -> manager.callHierarchy(asked, request.direction)
            asked.session.features.typeHierarchy -> manager.typeHierarchy(asked, request.direction)
            else -> manager.placeHierarchy(asked, request.direction)
        }
    }
}
