/*
 * Finds, through `MemberOverrides.overriding`, the member at `place` in `text`; its supertypes
 * seed the walk, and its name and arity match members in them.
 */
package com.altatix.navigation

import com.altatix.sourceparser.MemberOverrides
import com.altatix.sourceparser.OverridingMember
import com.altatix.sourceparser.UsagePlace
import kotlinx.coroutines.CoroutineScope

internal class BaseUsagesOverriding(
    private val path: String,
    private val text: String,
    private val place: UsagePlace,
) : suspend (CoroutineScope) -> OverridingMember? {
    override suspend fun invoke(scope: CoroutineScope): OverridingMember? =
        MemberOverrides.overriding(path, text, place)
}
