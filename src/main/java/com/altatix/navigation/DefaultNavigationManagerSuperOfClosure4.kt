package com.altatix.navigation

import com.altatix.client.response.NavigationResponse

internal class DefaultNavigationManagerSuperOfClosure4(
    private val manager: DefaultNavigationManager,
) : (String, String?, String?) -> NavigationResponse {
    override operator fun invoke(name: String, language: String?, detail: String?): NavigationResponse =
        manager.refusal(name, language, detail)
}
