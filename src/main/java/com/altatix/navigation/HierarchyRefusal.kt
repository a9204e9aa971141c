/*
 * Forwards a status, optional message and optional server title unchanged to the manager's
 * hierarchyRefusal, so that method can be passed as a plain function value.
 */
package com.altatix.navigation

import com.altatix.client.response.HierarchyResponse

/** Reference to [DefaultNavigationManager.hierarchyRefusal] on the given manager. */
internal class HierarchyRefusal(
    private val manager: DefaultNavigationManager,
) : (String, String?, String?) -> HierarchyResponse {
    override fun invoke(status: String, message: String?, server: String?): HierarchyResponse {
        return manager.hierarchyRefusal(status, message, server)
    }
}
