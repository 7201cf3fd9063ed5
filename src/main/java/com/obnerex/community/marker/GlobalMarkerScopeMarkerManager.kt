package com.obnerex.community.marker

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.sdk.CommunityUserManager
import kotlin.jvm.functions.Function0

/**
 * Supplies the user manager through GlobalServices each time it is invoked, not once at creation.
 */
internal object GlobalMarkerScopeMarkerManager : Function0<CommunityUserManager> {
    override fun invoke(): CommunityUserManager = GlobalServices.userManager
}
