package com.altatix.navigation

import com.altatix.client.response.NavigationResponse
import com.altatix.client.response.NavigationTargetResponse
import com.altatix.client.response.SymbolUseResponse
import com.altatix.client.response.UsagesResponse
import com.altatix.languagehost.LanguageAdapter
import com.altatix.languagehost.LanguageHost
import com.altatix.languagehost.RunningServer
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.NavigationTarget
import com.altatix.navigation.structure.StructureAnswer
import com.altatix.navigation.structure.StructureHit
import com.altatix.navigation.structure.StructureNavigator
import com.altatix.staticanalysis.TestFiles
import java.net.URI
import java.nio.file.Path

internal class DefaultNavigationManager(
  private val servers: LanguageHost,
  private val isProjectFile: suspend (String) -> Boolean,
  private val sources: LibrarySources
) : NavigationManager {
  /**
   * Navigation targets for the hits of a structure answer, or a not-found response when it has
   * none. Each hit is placed by [place].
   */
  private fun targets(navigator: StructureNavigator, answer: StructureAnswer): NavigationResponse {
    if (answer.hits.isEmpty()) return NavigationResponse(
      status = "not-found", message = answer.message, indexed = navigator.title
    )
    val root = folder()
    val responses = answer.hits.distinct().map { hit ->
      val (path, label, external) = place(root, hit)
      NavigationTargetResponse(
        path = path,
        line = hit.line,
        character = hit.character,
        endLine = hit.endLine,
        endCharacter = hit.endCharacter,
        external = external,
        label = label,
        kind = hit.kind,
        note = hit.note
      )
    }
    return NavigationResponse(
      status = "resolved", targets = responses, indexed = navigator.title
    )
  }

  private fun uses(
    navigator: StructureNavigator, answer: StructureAnswer
  ): UsagesResponse {
    if (answer.hits.isEmpty()) return UsagesResponse(
      status = "not-found", message = answer.message, indexed = navigator.title
    )
    val root = folder()
    val responses = answer.hits.distinct().map { hit ->
      val (path, label, external) = place(root, hit)
      SymbolUseResponse(
        path = path,
        line = hit.line,
        character = hit.character,
        endLine = hit.endLine,
        endCharacter = hit.endCharacter,
        external = external,
        label = label,
        usage = if (hit.kind in WRITES) "write" else "reference",
        container = hit.container,
        test = TestFiles.isTest(path),
        preview = hit.preview
      )
    }
    val sorted = responses.sortedWith(compareBy(
      SymbolUseResponse::external, SymbolUseResponse::path, SymbolUseResponse::line,
      SymbolUseResponse::character, SymbolUseResponse::label
    ))
    return UsagesResponse(status = "resolved", uses = sorted, indexed = navigator.title)
  }

  /**
   * The path, label and external flag of a hit: relative to the folder when the file is in it and
   * not under `.terraform`, a registered library source otherwise.
   */
  private fun place(root: Path, hit: StructureHit): Triple<String, String, Boolean> {
    relative(root, hit.file)
      ?.takeUnless { ".terraform" in it.split('/') }
      ?.let { Triple(it, it, false) }?.let { return it }
    val source = sources.register(hit.file.toUri().toString(), "structure", root.toString())
    return Triple(source.path, source.label, true)
  }

  /**
   * The file a request names for structure navigation: a path inside the folder, or a structure
   * library source whose file lies under the folder; null for anything else.
   */
  private fun structureFile(root: Path, file: String): Path? {
    if (!file.startsWith("lib:")) {
      val path = root.resolve(file.trimStart('/')).normalize()
      return path.takeIf { path.startsWith(root) && it != root }
    }
    val source = sources.find(file)?.takeIf { it.adapterId == "structure" && it.isFile }
    val path = source?.let { Path.of(URI(it.uri)) } ?: return null
    return path.takeIf { it.startsWith(root) }
  }

  /** One call, or two when the first failed in a way that a second attempt cures. */
  private suspend fun <T> retryingOnce(ask: suspend () -> T): T {
    return try {
      ask()
    } catch (failure: LanguageServerFailure) {
      if (failure.kind != LanguageServerFailure.Kind.REMOTE || failure.code !in RETRYABLE) throw failure
      ask()
    }
  }

  private fun failure(
    e: LanguageServerFailure, adapter: LanguageAdapter, server: RunningServer, operation: String
  ): NavigationResponse {
    val title = adapter.title
    System.err.println("Navigation: the $title language server failed ($operation): $e")
    return when (e.kind) {
      LanguageServerFailure.Kind.INVALID_POSITION -> throw NavigationException(400, e.message ?: "That position is outside the file.")
      LanguageServerFailure.Kind.STALE_DOCUMENT -> NavigationResponse(
        status = "stale", message = "The file changed while the reference was being resolved.", indexed = title
      )
      LanguageServerFailure.Kind.UNSUPPORTED -> unavailable(adapter, "The $title language server does not find the $operation of a reference.")
      LanguageServerFailure.Kind.TIMEOUT -> unavailable(adapter, "The $title language server did not answer in time. It may still be loading the project; try again shortly.")
      LanguageServerFailure.Kind.REMOTE -> unavailable(adapter, "The $title language server could not resolve it. Try again.")
      LanguageServerFailure.Kind.LIMIT -> unavailable(adapter, "${e.message}.")
      else -> {
        servers.stop(server)
        unavailable(adapter, "The $title language server stopped. The next attempt starts it again.")
      }
    }
  }

  /**
   * Where a request's file is read from, whichever way the request named it: a repository path or
   * a `lib:` identifier of an open library source.
   */
  private fun origin(root: Path, file: String): Origin {
    if (!file.startsWith("lib:")) {
      val path = root.resolve(file.trimStart('/')).normalize()
      if (!path.startsWith(root) || path == root) throw NavigationException(400, "$file is not a file of the open folder.")
      return Origin(uri = path.toUri().toString(), adapter = getAdapters().firstOrNull { it.languageOf(file) != null }, label = file)
    }
    val source = sources.find(file) ?: throw NavigationException(
      404, "That library source is no longer open; follow the reference from your code again."
    )
    return Origin(
      uri = source.uri,
      adapter = getAdapters().firstOrNull { it.id == source.adapterId },
      label = source.label, project = source.project.ifEmpty { null }?.let(Path::of)
    )
  }

  /**
   * The response for one target a server returned: relative to the folder when it is a project
   * file, a registered library source otherwise.
   */
  private suspend fun target(
    root: Path, adapter: LanguageAdapter, server: Path, target: NavigationTarget
  ): NavigationTargetResponse {
    val at = target.selectionRange
    val file = SourceLabel.filePath(target.uri)?.let { relative(root, Path.of(it)) }
    val project = file?.takeIf { isProjectFile(it) }
    val (path, label) = if (project != null) project to project else {
      val source = sources.register(target.uri, adapter.id, server.toString())
      source.path to source.label
    }
    return NavigationTargetResponse(
      path = path, line = at.start.line, character = at.start.character,
      endLine = at.end.line, endCharacter = at.end.character,
      external = project == null, label = label
    )
  }

  companion object {
    /** Remote error codes after which [retryingOnce] asks a second time. */
    private val RETRYABLE = setOf(-32801, -32802)

    /** Structure hit kinds that count as writes among the usages. */
    private val WRITES = setOf("def", "set", "mut", "unify")
  }
}
