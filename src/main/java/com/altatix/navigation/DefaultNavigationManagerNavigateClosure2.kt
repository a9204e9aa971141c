package com.altatix.navigation

import com.altatix.client.response.NavigationResponse

/** Reference to [DefaultNavigationManager.refusal] on the given receiver. */
internal class DefaultNavigationManagerNavigateClosure2(
    private val receiver: Any,
) : (String, String?, String?) -> NavigationResponse {
    override fun invoke(p0: String, p1: String?, p2: String?): NavigationResponse {
        return (receiver as DefaultNavigationManager).refusal(p0, p1, p2)
    }
}
