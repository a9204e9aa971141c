/*
 * Binds one session, document version and position up front and asks for implementations there on
 * each call; unlike ImplementationQuery, it takes no arguments when invoked.
 */
package com.altatix.navigation

import com.altatix.languageserver.DocumentVersion
import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.NavigationResult
import org.eclipse.lsp4j.Position

/** The implementation query for one place. */
internal class ImplementationsAt(
    private val session: LanguageServerSession,
    private val at: DocumentVersion,
    private val position: Position,
) : suspend () -> NavigationResult {
    override suspend fun invoke(): NavigationResult {
        return session.implementation(at, position)
    }
}
