package com.altatix.navigation

import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.NavigationTargetResponse
import com.altatix.client.response.SymbolUseResponse
import com.altatix.staticanalysis.TestFiles
import kotlinx.coroutines.CoroutineScope

/**
 * The uses in one file, [path]: the file is read once (the request's own text when it is the
 * request's file), and each use gets its line as preview, the lines around it, and the base it was
 * found through.
 */
internal class DescribeFileUses(
    private val group: List<Pair<NavigationTargetResponse, String?>>,
    private val path: String,
    private val request: NavigationRequest,
    private val manager: DefaultNavigationManager,
) : suspend (CoroutineScope) -> List<SymbolUseResponse> {
    override suspend fun invoke(scope: CoroutineScope): List<SymbolUseResponse> {
        val text = if (path == request.file) request.text else manager.text(path)
        val lines = text?.split('\n').orEmpty()
        return group.map { (target, via) ->
            SymbolUseResponse(
                path = target.path,
                line = target.line,
                character = target.character,
                endLine = target.endLine,
                endCharacter = target.endCharacter,
                external = target.external,
                label = target.label,
                usage = "reference",
                container = null,
                test = TestFiles.isTest(path),
                preview = lines.getOrNull(target.line)?.removeSuffix("\r").orEmpty(),
                context = manager.around(
                    lines,
                    target.line - DefaultNavigationManager.CONTEXT,
                    target.line + DefaultNavigationManager.CONTEXT + 1,
                ),
                via = via,
            )
        }
    }
}
