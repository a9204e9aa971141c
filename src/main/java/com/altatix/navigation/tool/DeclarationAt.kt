package com.altatix.navigation.tool

import com.altatix.client.response.NavigationTargetResponse
import com.altatix.sourceparser.Declaration
import com.altatix.sourceparser.Declarations
import com.altatix.sourceparser.UsagePlace
import kotlinx.coroutines.CoroutineScope

/**
 * Reads the declaration at a place, narrowed to its [member] when the reference names
 * one; without a member, the declaration at the place itself.
 */
internal class DeclarationAt(
    private val member: String?,
    private val target: NavigationTargetResponse,
    private val source: String,
    private val place: UsagePlace,
) : suspend (CoroutineScope) -> Declaration? {

    override suspend fun invoke(scope: CoroutineScope): Declaration? {
        return if (member != null) {
            Declarations.member(target.label, source, place, member)
        } else {
            Declarations.at(target.label, source, place)
        }
    }
}
