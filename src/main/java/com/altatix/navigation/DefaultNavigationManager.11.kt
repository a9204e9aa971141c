package com.altatix.navigation

import com.altatix.client.request.NavigationRequest
import com.altatix.client.response.NavigationResponse
import com.altatix.client.response.SymbolUseResponse
import com.altatix.languagehost.LanguageAdapter
import com.altatix.languagehost.LanguageHost
import com.altatix.languagehost.RunningServer
import com.altatix.languageserver.DocumentVersion
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureNavigator
import com.altatix.navigation.structure.StructurePlace
import org.eclipse.lsp4j.Position
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.minutes

class DefaultNavigationManager(
    private val servers: LanguageHost,
    private val sources: LibrarySources,
    private val sourcesOf: AtomicReference<Path?>,
) : NavigationManager {

    // the path below the folder, "/"-separated, trying the folder as given and then
    // as resolved on disk; null when the path is outside the folder or is the folder itself
    private fun relative(root: Path, path: Path): String? {
        val normal = path.normalize()
        val base =
            listOf(root, runCatching { root.toRealPath() }.getOrDefault(root))
                .firstOrNull { normal.startsWith(it) } ?: return null
        return base.relativize(normal).joinToString("/").takeIf { it.isNotEmpty() }
    }

    private fun folder(): Path = run {
        servers.folder() ?: throw NavigationException(
            409,
            "Open a folder first.",
        )
    }.also { opened ->
        // library sources belong to the folder that asked; another folder starts without them
        if (sourcesOf.getAndSet(opened) != opened) sources.clear()
    }

    // the answer for a request the language cannot navigate
    private fun unavailable(adapter: LanguageAdapter, message: String) = NavigationResponse(
        "unavailable",
        message = message,
        adapter = adapter.title,
    )

    private fun definitionAnswer(navigator: StructureNavigator, place: StructurePlace) = navigator.definition(place)

    private fun implementationAnswer(navigator: StructureNavigator, place: StructurePlace): StructureAnswer {
        return StructureAnswer.none(
            "${navigator.title} has no implementations to go to: Go to " +
                "Definition follows a reference, Find Usages lists what reads it.",
        )
    }

    private fun typeDefinitionAnswer(navigator: StructureNavigator, place: StructurePlace): StructureAnswer {
        return StructureAnswer.none(
            "${navigator.title} has no types to go to: Go to Definition follows a reference.",
        )
    }

    private fun superOfAnswer(navigator: StructureNavigator, place: StructurePlace): StructureAnswer {
        return StructureAnswer.none(
            "${navigator.title} has no supertypes: Go to Definition follows a reference.",
        )
    }

    private fun hierarchyAnswer(navigator: StructureNavigator, place: StructurePlace): StructureAnswer {
        return StructureAnswer.none("")
    }

    private fun usagesAnswer(navigator: StructureNavigator, place: StructurePlace) = navigator.usages(place)

    private fun basesOfLanguage(adapter: LanguageAdapter, text: String) =
        adapter.languageOf(text)

    // sort keys for usages: project code before libraries, code before tests, then by place
    private fun usesByExternal(use: SymbolUseResponse): Comparable<*>? = use.external

    private fun usesByTest(use: SymbolUseResponse): Comparable<*>? = use.test

    private fun usesByPath(use: SymbolUseResponse): Comparable<*>? = use.path

    private fun usesByLine(use: SymbolUseResponse): Comparable<*>? = use.line

    private fun usesByCharacter(use: SymbolUseResponse): Comparable<*>? = use.character

    // one request resolved to its folder, language, server and document position
    private class Asked(
        val request: NavigationRequest,
        val root: Path,
        val adapter: LanguageAdapter,
        val server: RunningServer,
        val at: DocumentVersion,
        val position: Position,
    ) {
        inline val session
            get() = server.session
    }

    private companion object {
        val RETRYABLE = setOf(ErrorCodes.INTERNAL_ERROR, ErrorCodes.REQUEST_FAILED)

        val WRITES =
            setOf(
                "rename",
                "willRenameFiles",
                "file/willRename",
                "createFile",
                "workspace/applyEdit",
            )

        val KINDS =
            setOf(
                "unchanged",
                "missing",
                "suppressed",
                "unhandled",
                "workspaceFolders",
                "configuration",
                "progress",
                "registerCapability",
                "unregisterCapability",
            )

        val TYPE_DIRECTIONS = setOf(TypeHierarchyDirection.SUPERTYPES, TypeHierarchyDirection.SUBTYPES)
        val DIRECTIONS = setOf(
            CallHierarchyDirection.INCOMING,
            CallHierarchyDirection.OUTGOING,
        )

        val PATIENCE = 5.minutes
    }

    private class Origin(
        val uri: String,
        val adapter: LanguageAdapter?,
        val name: String,
        val project: Path? = null,
    )
}
