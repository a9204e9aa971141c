package com.altatix.navigation

import com.altatix.languageserver.DocumentVersion
import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.NavigationTarget
import com.altatix.sourceparser.OverridingMember
import com.altatix.sourceparser.SupertypeMember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Seeds the walk with [overriding]'s supertypes at level 1, starting from [at], and runs it
 * through [session]. Documents opened during the walk are closed in a finally that is shielded
 * from cancellation, so a failure or cancellation cannot leak an opened document.
 */
internal class BaseUsagesWalk(
    private val overriding: OverridingMember,
    private val at: DocumentVersion,
    private val usages: BaseUsages,
    private val languageOf: (String) -> String?,
    private val session: LanguageServerSession,
    private val visit: suspend CoroutineScope.(level: Int, target: NavigationTarget, base: SupertypeMember?, version: DocumentVersion?) -> Boolean,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val queue = ArrayDeque<BaseUsages.Step>()
        overriding.supertypes.forEach { base ->
            queue.add(BaseUsages.Step(at, base, 1))
        }
        val seen = hashSetOf<String>()
        val opened = ArrayList<String>()
        try {
            coroutineScope(
                BaseUsagesWalkSteps(queue, seen, usages, languageOf, session, visit, opened, overriding)
            )
        } finally {
            withContext(NonCancellable, BaseUsagesCloseOpened(opened, session))
        }
    }
}
