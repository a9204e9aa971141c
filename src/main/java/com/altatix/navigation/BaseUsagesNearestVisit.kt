/*
 * A visit that records, with its depth, where the walk found the base. That is either the
 * supertype itself when nothing was declared-read for it, or the range of the member's name inside
 * it.
 */
package com.altatix.navigation

import com.altatix.languageserver.DocumentVersion
import com.altatix.languageserver.NavigationTarget
import com.altatix.sourceparser.OverridingMember
import com.altatix.sourceparser.SupertypeMember
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

internal class BaseUsagesNearestVisit(
    private val found: MutableList<Pair<Int, NavigationTarget>>,
    private val overriding: OverridingMember,
) : suspend (CoroutineScope, Int, NavigationTarget, SupertypeMember?, DocumentVersion?) -> Boolean {
    override suspend fun invoke(
        scope: CoroutineScope,
        depth: Int,
        type: NavigationTarget,
        declared: SupertypeMember?,
        version: DocumentVersion?,
    ): Boolean {
        if (declared == null) {
            found.add(depth to type)
            // The type itself is recorded at its depth, and false is returned.
            return false
        }
        // A type without the member returns true and records nothing.
        val member = declared.member ?: return true
        // Range covering the member's name in the supertype
        val name = Range(
            Position(member.line, member.character),
            Position(member.line, member.character + overriding.name.length),
        )
        found.add(depth to NavigationTarget(type.uri, name, name))
        return false
    }
}
