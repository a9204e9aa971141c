/*
 * Checks, through `MemberOverrides.inType`, whether the type named at `name` in `source` declares
 * a member with the overriding member's name and arity, and returns what that lookup gives.
 */
package com.altatix.navigation

import com.altatix.sourceparser.MemberOverrides
import com.altatix.sourceparser.OverridingMember
import com.altatix.sourceparser.SupertypeMember
import com.altatix.sourceparser.UsagePlace
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.Position

internal class BaseUsagesDeclaredMember(
    private val file: String,
    private val source: String,
    private val name: Position,
    private val overriding: OverridingMember,
) : suspend (CoroutineScope) -> SupertypeMember? {
    override suspend fun invoke(scope: CoroutineScope): SupertypeMember? =
        MemberOverrides.inType(file, source, UsagePlace(name.line, name.character), overriding.name, overriding.arity)
}
