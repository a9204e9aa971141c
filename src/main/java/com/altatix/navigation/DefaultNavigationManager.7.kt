package com.altatix.navigation

import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.NavigationTargetResponse
import com.altatix.client.response.UsagesResponse
import java.util.concurrent.atomic.AtomicReference

class DefaultNavigationManager(
    projectRoot: String,
    private val indexCallers: suspend (relativePath: String, line: Int, character: Int) -> IndexCallers?,
) : NavigationManager {

    /** Every place that uses the symbol: tries the structure lookup first, then navigates and describes the targets. */
    override suspend fun usages(request: NavigationRequest): UsagesResponse {
        structure(request, ::usagesLambda0)?.let { (navigator, answer) -> return uses(navigator, answer) }
        val firstUses = AtomicReference<Int?>(0)
        val bases = AtomicReference<List<BaseUsages.Found>?>(emptyList())
        val answer = navigate(
            request, "usages", "found no usage of it",
            DefaultNavigationManagerUsagesAnswerClosure(bases, firstUses, this, request),
        )
        val symbolStrings = bases.get()!!.map { "${it.owner}.${it.member}" }.distinct()
        if (answer.status != "resolved") {
            return UsagesResponse(status = answer.status, message = answer.message, server = answer.server, symbols = symbolStrings)
        }
        val via = List<String?>(firstUses.get()!!) { null } + bases.get()!!.flatMap { base -> base.targets.map { base.owner } }
        return UsagesResponse("resolved", describe(answer.targets.zip(via), request), server = answer.server, symbols = symbolStrings)
    }

    override suspend fun indexUsages(request: NavigationRequest): UsagesResponse {
        if (request.file.startsWith("lib:")) return UsagesResponse("not-found", server = "Index", indexed = true)
        folder()
        val callers = indexCallers(request.file, request.line + 1, request.character)
            ?.takeIf { it.sites.isNotEmpty() }
            ?: return UsagesResponse("not-found", server = "Index", indexed = true)
        val result = mutableListOf<NavigationTargetResponse>()
        for ((path, lines) in callers.sites.distinct().groupBy({ it.first }, { it.second })) {
            val contents = (if (path == request.file) request.text else text(path)) ?: continue
            val lineTexts = contents.split('\n')
            for (line in lines) {
                val target = lineTexts.getOrNull(line - 1)
                    ?.let { wordAt(it, callers.name) }
                    ?.let { character ->
                        NavigationTargetResponse(
                            path, line - 1, character, line - 1, character + callers.name.length,
                            library = false, name = path,
                        )
                    } ?: continue
                result.add(target)
            }
        }
        if (result.isEmpty()) return UsagesResponse("not-found", server = "Index", indexed = true)
        return UsagesResponse("resolved", describe(result.map { it to null }, request), server = "Index", indexed = true)
    }

    /** Column of the first occurrence of [name] in [line] that stands as a whole word, or null. */
    private fun wordAt(line: String, name: String): Int? {
        var from = 0
        while (true) {
            val at = line.indexOf(name, from).takeIf { it >= 0 } ?: return null
            val before = line.getOrNull(at - 1)
            val after = line.getOrNull(at + name.length)
            if (!partOfName(before) && !partOfName(after)) return at
            from = at + 1
        }
    }

}
