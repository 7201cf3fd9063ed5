/*
 * Checks, under Robolectric, that the activity returned by AppLauncher.startApp on a fresh start
 * is a PlaygroundSelectorActivity.
 */
package com.obnerex.community

import com.obnerex.community.activity.PlaygroundSelectorActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun freshStartReachesCommunityPicker() {
        assertTrue(AppLauncher.startApp() is PlaygroundSelectorActivity)
    }
}
