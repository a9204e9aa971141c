package com.altatix.navigation

import com.altatix.client.request.NavigationRequest
import com.altatix.languageserver.DocumentVersion
import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.NavigationResult
import java.util.concurrent.atomic.AtomicReference
import org.eclipse.lsp4j.Position

/**
 * The references at the place, the declaration left out, followed by the usages of the base members
 * that the member overrides. Records the [bases] and how many targets came first from the direct
 * references ([firstUses]).
 */
internal class UsagesQuery(
    private val bases: AtomicReference<List<BaseUsages.Found>?>,
    private val firstUses: AtomicReference<Int?>,
    private val manager: DefaultNavigationManager,
    private val request: NavigationRequest,
) : suspend (LanguageServerSession, DocumentVersion, Position) -> NavigationResult {
    override suspend fun invoke(
        session: LanguageServerSession,
        at: DocumentVersion,
        position: Position,
    ): NavigationResult {
        val direct = session.references(at, position, false).targets
        val found = manager.basesOf(session, at, request, position)
        bases.set(found)
        firstUses.set(direct.size)
        return NavigationResult(direct + found.flatMap { it.targets })
    }
}
