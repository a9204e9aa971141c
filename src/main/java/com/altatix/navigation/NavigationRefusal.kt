/*
 * Forwards a status, optional message and optional server title unchanged to the manager's
 * refusal, so it can be passed as a function value.
 */
package com.altatix.navigation

import com.altatix.client.response.NavigationResponse

/** Reference to [DefaultNavigationManager.refusal] on the given manager. */
internal class NavigationRefusal(
    private val manager: DefaultNavigationManager,
) : (String, String?, String?) -> NavigationResponse {
    override fun invoke(status: String, message: String?, server: String?): NavigationResponse {
        return manager.refusal(status, message, server)
    }
}
