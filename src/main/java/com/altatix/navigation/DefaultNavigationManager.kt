package com.altatix.navigation

import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.NavigationResponse
import com.altatix.languagehost.LanguageAdapter
import com.altatix.languagehost.LanguageHost
import com.altatix.navigation.structure.StructureNavigator
import com.altatix.navigation.structure.helm.HelmNavigator
import com.altatix.navigation.structure.terraform.TerraformNavigator
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode

class DefaultNavigationManager(
    private val servers: LanguageHost,
    private val structures: List<StructureNavigator> = listOf(
        TerraformNavigator(), HelmNavigator(),
    ),
    private val indexCallers: suspend (touched: String, line: Int, character: Int) -> IndexCallers = DefaultNavigationManagerClosure(),
    private val isProjectFile: suspend (relative: String) -> Boolean,
) : NavigationManager {

    private val sources = LibrarySources()

    private val handles = HierarchyHandles()

    // Text of a labelled source, but only when it resolves to a file inside the project.
    internal val baseUsages = BaseUsages { source ->
        val folder = folder()
        SourceLabel.filePath(source)
            ?.let { relative(folder, Path.of(it)) }
            ?.takeIf { isProjectFile(it) }
            ?.let { text(it) }
    }

    private val sourcesOf = AtomicReference<Path?>()

    private val adapters: List<LanguageAdapter>
        get() = servers.adapters

    override suspend fun definition(request: NavigationRequest): NavigationResponse {
        val (structural, answer) = structure(request) { definition(it) }
            ?: return navigate(
                request, "declaration",
                query = DefaultNavigationManagerDefinitionClosure4(),
            )
        return targets(structural, answer) ?: navigate(
            request, "declaration",
            query = DefaultNavigationManagerDefinitionClosure4(),
        )
    }

    override suspend fun implementation(request: NavigationRequest): NavigationResponse {
        val (structural, answer) = structure(request) { implementation(it) }
            ?: return navigate(
                request, "implementation",
                query = DefaultNavigationManagerImplementationClosure4(),
            )
        return targets(structural, answer) ?: navigate(
            request, "implementation",
            query = DefaultNavigationManagerImplementationClosure4(),
        )
    }

    override suspend fun typeDefinition(request: NavigationRequest): NavigationResponse {
        val (structural, answer) = structure(request) { typeDefinition(it) }
            ?: return navigate(
                request, "type declaration", "found no type for it",
                DefaultNavigationManagerTypeDefinitionClosure4(),
            )
        return targets(structural, answer) ?: navigate(
            request, "type declaration", "found no type for it",
            DefaultNavigationManagerTypeDefinitionClosure4(),
        )
    }

    private companion object {
        const val INDEX = "Index"
        val PATIENCE = 30.toDuration(DurationUnit.SECONDS)
        const val CONTEXT = 3

        // Server error codes after which a request may be sent again.
        val RETRYABLE = setOf(
            ResponseErrorCode.ContentModified.value,
            ResponseErrorCode.ServerCancelled.value,
        )
        const val STRUCTURE = "structure"
        val WRITES = setOf("argument", "tfvars", "default", "override", "parent", "subchart")
        const val OUT_OF_DATE = "This hierarchy is out of date. Open it again."
        val KINDS = setOf("type", "call")
        val TYPE_DIRECTIONS = setOf("supertypes", "subtypes")
        val DIRECTIONS = TYPE_DIRECTIONS + setOf("incoming", "outgoing")
    }
}
