/*
 * One concurrent task of the walk: it asks for the references to a supertype's member, without the
 * declaration, and labels them with that supertype's owner and the overriding member's name.
 */
package com.altatix.navigation

import com.altatix.languageserver.DocumentVersion
import com.altatix.languageserver.LanguageServerSession
import com.altatix.sourceparser.OverridingMember
import com.altatix.sourceparser.SupertypeMember
import com.altatix.sourceparser.UsagePlace
import kotlinx.coroutines.CoroutineScope

internal class BaseUsagesOfMember(
    private val declared: SupertypeMember,
    private val overriding: OverridingMember,
    private val usages: BaseUsages,
    private val session: LanguageServerSession,
    private val version: DocumentVersion?,
    private val member: UsagePlace,
) : suspend (CoroutineScope) -> BaseUsages.Found {
    override suspend fun invoke(scope: CoroutineScope): BaseUsages.Found {
        // A null from `quietly` becomes an empty list, so this task always yields a `Found`.
        val result = usages.quietly(BaseUsagesReferences(session, version, member))
        return BaseUsages.Found(declared.owner, overriding.name, result?.targets ?: emptyList())
    }
}
