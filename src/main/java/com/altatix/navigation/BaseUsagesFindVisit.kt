/*
 * A visit for the base-usages walk. For a supertype that declares the overridden member, it starts
 * a concurrent references query and adds that query to the shared `found` list; the caller awaits
 * those queries later.
 */
package com.altatix.navigation

import com.altatix.languageserver.DocumentVersion
import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.NavigationTarget
import com.altatix.sourceparser.OverridingMember
import com.altatix.sourceparser.SupertypeMember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class BaseUsagesFindVisit(
    private val found: MutableList<Deferred<BaseUsages.Found>>,
    private val overriding: OverridingMember,
    private val usages: BaseUsages,
    private val session: LanguageServerSession,
) : suspend (CoroutineScope, Int, NavigationTarget, SupertypeMember?, DocumentVersion?) -> Boolean {
    override suspend fun invoke(
        scope: CoroutineScope,
        index: Int,
        target: NavigationTarget,
        declared: SupertypeMember?,
        version: DocumentVersion?,
    ): Boolean {
        // Results: false when no declaration was read, true when the type has no such member, and
        // `declared.overrides` when it has one.
        if (declared != null) {
            val member = declared.member
            if (member != null) {
                // Look up the usages of this declaration concurrently
                found.add(scope.async(block = BaseUsagesOfMember(declared, overriding, usages, session, version, member)))
                return declared.overrides
            }
        }
        return declared != null
    }
}
