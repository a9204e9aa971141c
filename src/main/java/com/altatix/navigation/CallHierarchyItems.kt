package com.altatix.navigation

import com.altatix.languageserver.HierarchyItem

/** The call hierarchy items the server prepares at the asked place. */
internal class CallHierarchyItems(
    private val asked: DefaultNavigationManager.Asked,
) : suspend () -> List<HierarchyItem> {
    override suspend fun invoke(): List<HierarchyItem> = asked.session.prepareCallHierarchy(asked.at, asked.position)
}
