package com.altatix.navigation

import com.altatix.languageserver.HierarchyItem
import java.nio.file.Path
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Registry of opaque hierarchy handles: each added [Handle] gets an id that resolves back
 * to it later. The table is bounded by [capacity]; it is access-ordered, so once full the
 * least recently used handle is evicted, and an unknown or evicted id resolves to null.
 */
internal class HierarchyHandles(private val capacity: Int = CAPACITY) {

    // guards the map (whose access order changes on every read) and the id counter
    private val lock = Mutex()
    private val handles = LinkedHashMap<String, Handle>(INITIAL, LOAD, true)
    private var issued = 0L

    sealed interface Handle {
        val folder: Path
        val adapterId: String
        val project: Path
    }

    /** A location in a document. */
    data class Place(
        override val folder: Path,
        override val adapterId: String,
        override val project: Path,
        val uri: String,
        val path: String,
        val line: Int,
        val character: Int,
    ) : Handle

    /** A prepared hierarchy item. */
    data class Item(
        override val folder: Path,
        override val adapterId: String,
        override val project: Path,
        val item: HierarchyItem,
    ) : Handle

    suspend fun add(handle: Handle): String = lock.withLock {
        val id = "h${++issued}"
        handles[id] = handle
        if (handles.size > capacity) handles.remove(handles.keys.first())
        id
    }

    suspend fun get(id: String): Handle? = lock.withLock { handles[id] }

    private companion object {
        const val CAPACITY = 4096
        const val INITIAL = 64
        const val LOAD = 0.75f
    }
}
