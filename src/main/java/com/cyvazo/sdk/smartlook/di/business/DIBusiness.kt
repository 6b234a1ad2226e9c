/*
 * Returns the container's session handler on each call, so it follows every start().
 */
package com.cyvazo.sdk.smartlook.di.business

import com.cyvazo.sdk.smartlook.analytics.session.SessionHandler
import com.cyvazo.sdk.smartlook.dependencies.DependencyContainer

object DIBusiness {
    fun sessionHandler(): SessionHandler = DependencyContainer.getSessionHandler()
}
