/*
 * Walks supertypes breadth-first from the queued steps. Each step is resolved to its first
 * definition target. The target is skipped if its uri, line and character key is already in the
 * shared seen set. Its text is taken from the session's held copy or the project, parsed
 * off-thread into a supertype member, synced to the server and handed to visit. When visit answers
 * true and depth allows, that member's supertype places are queued one level deeper. The queue,
 * seen set and opened list belong to the caller and change in place. The walk stops when the queue
 * empties or MAX_TYPES distinct targets have been seen.
 */
package com.altatix.navigation

import com.altatix.languageserver.DocumentVersion
import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.NavigationTarget
import com.altatix.sourceparser.OverridingMember
import com.altatix.sourceparser.ParseLimit
import com.altatix.sourceparser.SupertypeMember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/** Walks the queued base steps, visiting each step's type and queuing the supertypes of its declared member. */
internal class BaseUsagesWalkSteps(
    private val queue: ArrayDeque<BaseUsages.Step>,
    private val seen: HashSet<String>,
    private val usages: BaseUsages,
    private val languageOf: (String) -> String?,
    private val session: LanguageServerSession,
    private val visit: suspend (CoroutineScope, Int, NavigationTarget, SupertypeMember?, DocumentVersion?) -> Boolean,
    private val opened: MutableList<String>,
    private val overriding: OverridingMember,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The limit counts seen keys, so it caps distinct types visited, not steps popped from the
        // queue.
        while (queue.isNotEmpty() && seen.size < BaseUsages.MAX_TYPES) {
            val step = queue.removeFirst()
            // A step whose definition lookup gives no target is dropped without visiting; only the
            // first target of a lookup is followed.
            val target = usages.quietly(BaseUsagesStepDefinition(session, step))?.targets?.firstOrNull() ?: continue
            val key = "${target.uri}:${target.selectionRange.start.line}:${target.selectionRange.start.character}"
            if (!seen.add(key)) continue
            val name = target.uri.substringAfterLast('/')
            val language = languageOf(name)
            val held = session.heldText(target.uri)
            val source = held ?: usages.projectText(target.uri)
            // Without a known language or text the target is still visited, with no member and no
            // version, and its supertypes are never queued.
            if (language == null || source == null) {
                visit(scope, step.depth, target, null, null)
                continue
            }
            // Parsing runs on the parse dispatcher, off the caller's.
            val declared =
                withContext(ParseLimit.dispatcher, BaseUsagesDeclaredMember(name, source, target.selectionRange.start, overriding))
                    ?: continue
            val version = session.sync(target.uri, language, source)
            // Only URIs whose text the session did not already hold are recorded as opened here.
            if (held == null) opened.add(target.uri)
            val further = visit(scope, step.depth, target, declared, version)
            // A step at depth d queues its supertypes at d + 1, each tied to the version just
            // synced, so they are resolved against the text the server now holds.
            if (further && step.depth < BaseUsages.MAX_DEPTH) declared.supertypes.forEach { queue.add(BaseUsages.Step(version, it, step.depth + 1)) }
        }
    }
}
