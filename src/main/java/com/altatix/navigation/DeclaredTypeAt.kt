/*
 * Adapts MemberOverrides.typeNamedAt to a suspend function of a scope, reading the request's own
 * file and text at the given position; it answers null when no class or interface name stands
 * there.
 */
package com.altatix.navigation

import com.altatix.client.request.NavigationRequest
import com.altatix.sourceparser.DeclaredType
import com.altatix.sourceparser.MemberOverrides
import com.altatix.sourceparser.UsagePlace
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.Position

internal class DeclaredTypeAt(
    private val request: NavigationRequest,
    private val position: Position,
) : suspend (CoroutineScope) -> DeclaredType? {
    override suspend operator fun invoke(scope: CoroutineScope): DeclaredType? =
        MemberOverrides.typeNamedAt(
            request.file,
            request.text,
            UsagePlace(position.line, position.character),
        )
}
