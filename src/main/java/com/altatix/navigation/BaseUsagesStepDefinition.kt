/*
 * Resolves a walk step's place through the server's definition, in the step's document version.
 */
package com.altatix.navigation

import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.NavigationResult
import org.eclipse.lsp4j.Position

internal class BaseUsagesStepDefinition(
    private val session: LanguageServerSession,
    private val step: BaseUsages.Step,
) : suspend () -> NavigationResult? {
    /**
     * Through `askAt`, this throws `INVALID_POSITION` for a place outside the text, and
     * `STALE_DOCUMENT` if `step.at` is no longer the held version.
     */
    override suspend fun invoke(): NavigationResult? =
        session.definition(step.at, Position(step.place.line, step.place.character))
}
