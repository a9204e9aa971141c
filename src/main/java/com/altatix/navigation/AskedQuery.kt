/*
 * Binds one navigation question to a resolved session, document version and place, so that it can
 * later run as a plain suspend function with no arguments; each `invoke` asks again.
 */
package com.altatix.navigation

import com.altatix.languageserver.DocumentVersion
import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.NavigationResult
import org.eclipse.lsp4j.Position

/** Runs [ask] against the resolved session, document version and position. */
internal class AskedQuery(
    private val ask: suspend (LanguageServerSession, DocumentVersion, Position) -> NavigationResult,
    private val asked: DefaultNavigationManager.Asked,
) : suspend () -> NavigationResult {
    override suspend fun invoke(): NavigationResult {
        return ask(asked.session, asked.at, asked.position)
    }
}
