package com.altatix.languagehost

import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerSession
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A language the host can start a server for. */
interface LanguageAdapter {
    val id: String
    val title: String

    /** File ending → language id. */
    val languages: Map<String, String>

    /** How long the server must stay idle before it counts as ready. */
    val settle: Duration

    /** Reads a library source the server holds only virtually; null when the language has none. */
    val virtualSource: (suspend (LanguageServerSession, String) -> String?)?

    /** The command line that starts the server over stdio, and its `initializationOptions`. */
    val command: List<String>
    val options: Any?

    fun languageOf(name: String): String? = languages[name.substringAfterLast('.')]

    /** The project folder a file belongs to, up to [root]. */
    fun projectOf(root: Path, file: Path): Path
}

class RunningServer(val adapter: LanguageAdapter, val root: Path, val session: LanguageServerSession)

sealed class ServerStart {
    class Running(val server: RunningServer) : ServerStart()
    class Unavailable(val reason: String) : ServerStart()
}

/** Starts and keeps one server per adapter and project inside the open [folder]. */
class LanguageHost(val adapters: List<LanguageAdapter>, private val folder: Path?) {

    private val servers = ConcurrentHashMap<Pair<String, Path>, RunningServer>()
    private val starting = Mutex()

    fun folder(): Path? = folder

    /** The running server of [adapter] for [project], started and initialized when there is none. */
    suspend fun start(adapter: LanguageAdapter, project: Path): ServerStart = starting.withLock {
        running(adapter.id, project)?.let { return ServerStart.Running(it) }
        val process = try {
            runInterruptible(Dispatchers.IO) {
                ProcessBuilder(adapter.command).directory(project.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            }
        } catch (_: IOException) {
            return ServerStart.Unavailable(
                "The ${adapter.title} language server is not installed: ${adapter.command.first()} is not on the PATH.",
            )
        }
        val session = LanguageServerSession(process, project, adapter.options)
        try {
            session.initialize()
        } catch (e: LanguageServerFailure) {
            session.close()
            return ServerStart.Unavailable("The ${adapter.title} language server did not start: ${e.message}.")
        }
        val server = RunningServer(adapter, project, session)
        servers[adapter.id to project] = server
        ServerStart.Running(server)
    }

    fun running(adapterId: String, project: Path): RunningServer? =
        servers[adapterId to project]?.takeIf { it.session.alive }

    fun stop(server: RunningServer) {
        servers.remove(server.adapter.id to server.root, server)
        server.session.close()
    }

    /** A sentence on where the server looked for [file], or null when it read the whole folder. */
    fun notFound(adapter: LanguageAdapter, serverRoot: Path, root: Path, file: String): String? =
        if (serverRoot == root) null
        else "The ${adapter.title} server read only ${root.relativize(serverRoot)}, the project $file belongs to."
}
