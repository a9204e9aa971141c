/*
 * Finds the supertype members that the member at a source place overrides, then walks those
 * supertypes through a language server session and gathers usage targets. Both find and nearest
 * first compute the overriding match on ParseLimit.dispatcher and then pass a visit callback to
 * the shared walk. They differ only in what that callback collects: find gathers deferred results
 * and awaits them all, while nearest keeps depth-tagged targets and returns the shallowest. The
 * quietly helper turns a LanguageServerFailure raised by its block into a logged null.
 */
package com.altatix.navigation

import com.altatix.languageserver.DocumentVersion
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.NavigationTarget
import com.altatix.sourceparser.OverridingMember
import com.altatix.sourceparser.ParseLimit
import com.altatix.sourceparser.SupertypeMember
import com.altatix.sourceparser.UsagePlace
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Finds usages of the supertype members that a member overrides.
 */
internal class BaseUsages(internal val projectText: suspend (String) -> String?) {

    /** A base member, its owner, and its usages. */
    data class Found(val owner: String, val member: String, val targets: List<NavigationTarget>)

    /** Usages of every base member that the member at [place] overrides. */
    suspend fun find(
        session: LanguageServerSession,
        at: DocumentVersion,
        path: String,
        text: String,
        place: UsagePlace,
        languageOf: (String) -> String?,
    ): List<Found> = coroutineScope {
        /**
         * A null match ends the search with an empty list, so no walk or language server request
         * happens.
         */
        val match = withContext(ParseLimit.dispatcher, BaseUsagesOverriding(path, text, place))
            ?: return@coroutineScope emptyList()
        val definitions = mutableListOf<Deferred<Found>>()
        /**
         * The visit fills definitions while walk runs, and awaitAll runs only after walk returns,
         * so results keep the order in which the visit added them.
         */
        walk(session, at, match, languageOf, BaseUsagesFindVisit(definitions, match, this@BaseUsages, session))
        definitions.awaitAll()
    }

    /** The targets found at the smallest depth, or null when [place] overrides nothing. */
    suspend fun nearest(
        session: LanguageServerSession,
        at: DocumentVersion,
        path: String,
        text: String,
        place: UsagePlace,
        languageOf: (String) -> String?,
    ): List<NavigationTarget>? {
        // A null match makes nearest return null, which is different from the empty list returned
        // when an override yields no targets.
        val match = withContext(ParseLimit.dispatcher, BaseUsagesOverriding(path, text, place))
            ?: return null
        val found = mutableListOf<Pair<Int, NavigationTarget>>()
        walk(session, at, match, languageOf, BaseUsagesNearestVisit(found, match))
        // For example, pairs at depths 2, 1 and 1 give nearest 1, and both depth-1 targets come
        // back in the order they were collected.
        val nearest = found.minOfOrNull { it.first } ?: return emptyList()
        return found.filter { it.first == nearest }.map { it.second }
    }

    private suspend fun walk(
        session: LanguageServerSession,
        at: DocumentVersion,
        match: OverridingMember,
        languageOf: (String) -> String?,
        visit: suspend (CoroutineScope, Int, NavigationTarget, SupertypeMember?, DocumentVersion?) -> Boolean,
    ) {
        // BaseUsagesWalk runs as the body of a new coroutine scope, so walk returns only after
        // every child coroutine started in that scope has finished.
        coroutineScope(BaseUsagesWalk(match, at, this, languageOf, session, visit))
    }

    /**
     * Only LanguageServerFailure is caught: it is printed to standard error and becomes null,
     * while any other exception propagates to the caller.
     */
    internal suspend fun <T> quietly(block: suspend () -> T): T? = try {
        block()
    } catch (error: LanguageServerFailure) {
        System.err.println("Navigation: a language server could not answer about a base member: $error")
        null
    }

    /** A place to visit while walking supertypes, and how deep it is. */
    internal class Step(
        val at: DocumentVersion,
        val place: UsagePlace,
        val depth: Int,
    )

    internal companion object {
        const val MAX_DEPTH = 4

        const val MAX_TYPES = 8
    }
}
