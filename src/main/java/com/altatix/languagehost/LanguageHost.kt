package com.altatix.languagehost

import com.altatix.languageserver.LanguageServerSession
import java.nio.file.Path
import kotlin.time.Duration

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

    /** The command line that starts the server over stdio. */
    val command: List<String>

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

    fun folder(): Path? = folder

    suspend fun start(adapter: LanguageAdapter, project: Path): ServerStart = TODO("issue 5")

    fun running(adapterId: String, project: Path): RunningServer? = TODO("issue 5")

    fun stop(server: RunningServer): Unit = TODO("issue 5")

    /** A sentence on where the server looked for [file], or null. */
    fun notFound(adapter: LanguageAdapter, serverRoot: Path, root: Path, file: String): String? = TODO("issue 5")
}
