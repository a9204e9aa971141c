package com.altatix.navigation

import com.altatix.client.response.HierarchyResponse

/** Reference to [DefaultNavigationManager.hierarchyRefusal] on the given receiver. */
internal class DefaultNavigationManagerHierarchyClosure4(
    private val receiver: Any,
) : (String, String?, String?) -> HierarchyResponse {
    override fun invoke(p0: String, p1: String?, p2: String?): HierarchyResponse {
        return (receiver as DefaultNavigationManager).hierarchyRefusal(p0, p1, p2)
    }
}
