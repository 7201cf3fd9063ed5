/*
 * Supplies the shared user manager from GlobalServices each time it is invoked.
 */
package com.obnerex.community.marker

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.sdk.CommunityUserManager

internal object GlobalUserManagerProvider : () -> CommunityUserManager {
    override fun invoke(): CommunityUserManager = GlobalServices.userManager
}
