package com.altatix.navigation

import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.NavigationTargetResponse
import com.altatix.client.response.SymbolUseResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Expand symbol [targets] into [SymbolUseResponse]s, probing each distinct
 * file once in parallel and sorting the combined results.
 *
 * Targets are deduped first by identity (path, line, character), then grouped
 * by path.
 */
internal class DescribeUses(
    private val targets: List<Pair<NavigationTargetResponse, String?>>,
    private val request: NavigationRequest,
    private val manager: DefaultNavigationManager,
) : suspend (CoroutineScope) -> List<SymbolUseResponse> {
    override suspend fun invoke(scope: CoroutineScope): List<SymbolUseResponse> {
        val byPath = targets
            .distinctBy { (target) -> Triple(target.path, target.line, target.character) }
            .groupBy { (target) -> target.path }
        return byPath.map { (path, group) ->
            scope.async(block = DescribeFileUses(group, path, request, manager))
        }.awaitAll().flatten().sortedWith(
            compareBy({ it.external }, { it.test }, { it.path }, { it.line }, { it.character }),
        )
    }
}
