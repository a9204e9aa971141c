package com.altatix.navigation

import com.altatix.languageserver.HierarchyItem

/** The type hierarchy items the server prepares at the asked place. */
internal class TypeHierarchyItems(
    private val asked: DefaultNavigationManager.Asked,
) : suspend () -> List<HierarchyItem> {
    override suspend fun invoke(): List<HierarchyItem> = asked.session.prepareTypeHierarchy(asked.at, asked.position)
}
