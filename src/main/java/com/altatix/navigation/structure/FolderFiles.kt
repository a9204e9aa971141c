/*
 * Gives navigation code one view of a project folder in which the unsaved buffer's path reads as
 * its in-memory text while every other file comes from disk. Listings and the folder-wide search
 * use disk only, so they show the buffer's path only if it exists there. The recursive walk runs
 * at most once per instance, on the first everywhere call, and is reused, so files created later
 * are not seen.
 */
package com.altatix.navigation.structure

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/** The project folder's own files — disk for the rest, memory for the unsaved buffer. */
class FolderFiles(
    val root: Path,
    private val buffer: Path,
    private val bufferText: String,
) {

    /** The whole folder, walked once, on first use. */
    private val all: List<Path> by lazy { walk() }

    /** [file]'s text, or null when it cannot be read. */
    fun read(file: Path): String? {
        // Compared as Path values without touching the disk, so another spelling of the same file,
        // such as a relative one, reads from disk instead.
        if (file == buffer) return bufferText
        return try {
            // A directory, a missing file or one over 4 MiB gives null without reading; readString
            // decodes UTF-8 and throws on malformed bytes, which the catch also turns into null.
            if (Files.isRegularFile(file) && Files.size(file) <= MAX_BYTES) Files.readString(file) else null
        } catch (_: IOException) {
            null
        }
    }

    /**
     * The regular files directly in [dir]. Empty when it is not a directory.
     */
    fun inDir(dir: Path): List<Path> = try {
        Files.list(dir).use { stream -> stream.filter { Files.isRegularFile(it) }.sorted().toList() }
    } catch (_: IOException) { emptyList() }

    /**
     * The directories directly in [dir]. Empty when it is not a directory.
     */
    fun inDirs(dir: Path): List<Path> = try {
        Files.list(dir).use { stream -> stream.filter { Files.isDirectory(it) }.sorted().toList() }
    } catch (_: IOException) { emptyList() }

    /** Every file anywhere in the folder whose name [accept] takes. */
    fun everywhere(accept: (String) -> Boolean): List<Path> =
        all.filter { accept(it.fileName.toString()) }

    private fun walk(): List<Path> {
        val found = ArrayList<Path>()
        // A file that cannot be visited is skipped; the walk goes on.
        try {
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                // The root itself is always entered, even when its own name is in SKIP, such as a
                // project folder named build.
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes) =
                    if (dir != root && dir.fileName.toString() in SKIP) FileVisitResult.SKIP_SUBTREE
                    else FileVisitResult.CONTINUE

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // Links are not followed, so a symbolic link's own attributes are seen and it
                    // is not listed.
                    if (attrs.isRegularFile) found.add(file)
                    // The check comes after the add, so the list never exceeds MAX_FILES.
                    return if (found.size >= MAX_FILES) FileVisitResult.TERMINATE else FileVisitResult.CONTINUE
                }

                override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
            })
        } catch (_: IOException) {} // whatever was found before the failure is kept
        // Sorted so everywhere returns paths in one order whatever order the file system visited
        // them in.
        return found.sorted()
    }

    companion object {
        /** Files larger than this are not read. */
        private const val MAX_BYTES = 4L * 1024 * 1024

        /** The walk stops once this many files are found. */
        private const val MAX_FILES = 200_000

        /** Directories the walk does not enter. */
        val SKIP = setOf(
            ".git", ".hg", ".svn", "node_modules", ".terraform", ".terragrunt-cache",
            "build", "dist", "target", "out", ".gradle", ".idea", ".vscode", "vendor",
            ".venv", "venv", "__pycache__", ".next", ".nuxt", ".cache",
        )
    }
}
