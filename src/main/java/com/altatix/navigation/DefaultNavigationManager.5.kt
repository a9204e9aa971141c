package com.altatix.navigation

import com.altatix.client.response.HierarchyNodeResponse
import com.altatix.languagehost.RunningServer
import com.altatix.languageserver.HierarchyItem
import java.nio.file.Path

// This file is an excerpt of the class DefaultNavigationManager. This part finds the child nodes of a
// hierarchy item for a given direction (subtypes, supertypes, outgoing or incoming calls).
// Members used here, declared in other parts:
//   private suspend fun node(root: Path, server: RunningServer, item: HierarchyItem, calls: List<Range>, callsIn: String): HierarchyNodeResponse
//     (calls and callsIn have default values)
class DefaultNavigationManager(
    private val goToManager: GoToManager,
    private val setupService: SetupService,
    private val browser: ReadFileService,
) : NavigationManager {

    private suspend fun children(
        root: Path,
        server: RunningServer,
        item: HierarchyItem,
        direction: String,
    ): List<HierarchyNodeResponse> {
        val session = server.session
        return when (direction) {
            "subtypes" -> session.subtypes(item).map {
                node(root, server, it)
            }
            "supertypes" -> session.supertypes(item).map {
                node(root, server, it)
            }
            "outgoing" -> session.outgoingCalls(item).map {
                node(root, server, it.item, it.ranges, item.uri)
            }
            "incoming" -> session.incomingCalls(item).map {
                node(root, server, it.item, it.ranges, it.item.uri)
            }
            else -> throw NavigationException(400, "Unknown direction $direction.")
        }
    }
}
