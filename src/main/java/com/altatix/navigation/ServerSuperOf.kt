/*
 * Answers Go to Super in up to three tiers, returning at the first that applies. Outside library
 * sources, it tries the nearest base declaring the member at the caret. Next, if the server
 * supports type hierarchy, it uses the supertypes of the first prepared item. Last, it parses the
 * type named at the caret locally and resolves each supertype name to its definition. Each tier's
 * targets go through the manager's found with its own not-found message.
 */
package com.altatix.navigation

import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.NavigationResponse
import com.altatix.languageserver.NavigationTarget
import com.altatix.sourceparser.MemberOverrides
import com.altatix.sourceparser.ParseLimit
import com.altatix.sourceparser.UsagePlace
import kotlinx.coroutines.withContext

internal class ServerSuperOf(
    private val request: NavigationRequest,
    private val manager: DefaultNavigationManager,
) : suspend (
    DefaultNavigationManager.Asked,
) -> NavigationResponse {
    override suspend operator fun invoke(asked: DefaultNavigationManager.Asked): NavigationResponse {
        val place = UsagePlace(asked.position.line, asked.position.character)
        // Outside library sources, look for the nearest base that declares the name.
        if (!request.file.startsWith(LibrarySource.PREFIX)) {
            val base = manager.baseUsages.nearest(
                asked.session,
                asked.at,
                request.file,
                request.text,
                place,
            ) { path -> asked.adapter.languageOf(path) }
            // A non-null base ends the search here, so the later tiers are not tried for this
            // request.
            if (base != null) return with(manager) { asked.found(base, "found no base that declares it") }
        }
        // Fall back to the type hierarchy when the server supports it.
        if (asked.session.features.typeHierarchy) {
            val item = manager.retryingOnce {
                asked.session.prepareTypeHierarchy(asked.at, asked.position)
            }.firstOrNull()
            // Only the first prepared item is used; when the server prepares none, the local parse
            // tier runs instead.
            if (item != null) {
                // Entries are reduced to uri and ranges so found receives the same target type as
                // the other tiers.
                val supertypes = asked.session.supertypes(item).map { entry ->
                    NavigationTarget(
                        uri = entry.uri,
                        range = entry.range,
                        selectionRange = entry.selectionRange,
                    )
                }
                return with(manager) { asked.found(supertypes, "found no supertype of it") }
            }
        }
        // Otherwise parse the declared type and resolve each of its supertypes.
        val declared = withContext(ParseLimit.dispatcher) {
            // A null result, meaning no class or interface is named at the caret, yields
            // not-found, preferring the manager's busy message when it gives one.
            MemberOverrides.typeNamedAt(request.file, request.text, place)
        } ?: return NavigationResponse(
            status = "not-found",
            server = asked.adapter.title,
            message = with(manager) { asked.busy() }
                ?: "Go to Super finds what a member overrides, or what a type extends; the name here is neither.",
        )
        // Supertype names whose definition cannot be resolved are dropped instead of failing the
        // whole answer.
        val targets = declared.supertypes.mapNotNull { supertype ->
            with(manager) { asked.definitionOf(asked.at, supertype) }
        }
        return with(manager) { asked.found(targets, "found no supertype of it") }
    }
}
