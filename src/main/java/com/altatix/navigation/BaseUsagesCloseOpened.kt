/*
 * Closes each URI in `opened` through the session, one after another; `runCatching` keeps one
 * failed close from stopping the rest.
 */
package com.altatix.navigation

import com.altatix.languageserver.LanguageServerSession
import kotlinx.coroutines.CoroutineScope

/** Closes every document the walk opened, ignoring failures. */
internal class BaseUsagesCloseOpened(
    private val opened: List<String>,
    private val session: LanguageServerSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        for (uri in opened) scope.runCatching { session.closeDocument(uri) }
    }
}
