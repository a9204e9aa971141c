/*
 * Needs a non-null `version`, or `!!` throws.
 */
package com.altatix.navigation

import com.altatix.languageserver.DocumentVersion
import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.NavigationResult
import com.altatix.sourceparser.UsagePlace
import org.eclipse.lsp4j.Position

/** Asks the language server for references to [member], without its declaration. */
internal class BaseUsagesReferences(
    private val session: LanguageServerSession,
    private val version: DocumentVersion?,
    private val member: UsagePlace,
) : suspend () -> NavigationResult {
    /**
     * `false` leaves the member's own declaration out, and `STALE_DOCUMENT` is thrown if the
     * version is no longer the one held.
     */
    override suspend fun invoke(): NavigationResult =
        session.references(version!!, Position(member.line, member.character), false)
}
