/*
 * Adapts session.definition to the (session, version, position) query shape, so it can be passed
 * as a value interchangeable with ImplementationQuery and TypeDefinitionQuery.
 */
package com.altatix.navigation

import com.altatix.languageserver.DocumentVersion
import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.NavigationResult
import org.eclipse.lsp4j.Position

/** The concrete `definition` LSP place query. */
internal class DefinitionQuery :
    suspend (LanguageServerSession, DocumentVersion, Position) -> NavigationResult {
    override suspend fun invoke(
        session: LanguageServerSession,
        at: DocumentVersion,
        position: Position,
    ): NavigationResult {
        return session.definition(at, position)
    }
}
