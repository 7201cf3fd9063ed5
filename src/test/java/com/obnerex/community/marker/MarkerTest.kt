/*
 * Checks the marker scope, which records timed and one-off events. Each mark, or each start
 * followed by an end, is stored in the event store with the current session id and logged with its
 * outcome, attributes and duration. The scope holds state between calls: a start stays open until
 * an end, and an end without a start returns NotStarted.
 */
package com.obnerex.community.marker

import com.obnerex.community.app.GlobalServices
import com.obnerex.community.webview.OverrideUrlLoadingAction
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent.ErrorType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MarkerTest {

    private val scope = GlobalServices.markerScope

    private fun stored(name: String): InstrumentationEvent =
        GlobalServices.communityEventStoreManager.fetchAllEvents().last { it.name == name }

    private fun logged(text: String) = ShadowLog.getLogsForTag("CommunityApp").any { it.msg.contains(text) }

    @Test
    fun startAndEndStoreAndLogAnEventOfTheSession() = runBlocking {
        scope.start(GlobalMarker.CustomTabsTabShown) { setAttributes("tab" to 2) }
        // The 20 ms sleep makes the stored duration at least 20.
        Thread.sleep(20)
        scope.end(GlobalMarker.CustomTabsTabShown)
        val event = stored("CustomTabsTabShown")
        assertEquals(GlobalServices.sessionManager.currentSessionId, event.sessionId)
        assertEquals(ErrorType.info, event.errorType)
        assertTrue(event.duration >= 20)
        assertTrue(logged("MarkerManagerKt: OKAY CustomTabsTabShown{tab=2} +${event.duration}ms"))
        // A second end finds nothing started and returns NotStarted.
        assertEquals(End.NotStarted, scope.end(GlobalMarker.CustomTabsTabShown))
    }

    @Test
    fun formsNamesModesAndUrlAttributes() = runBlocking {
        scope.mark(GlobalMarker.WebAppLoaded)
        // WebAppLoaded is logged with a (Legacy) tag.
        assertTrue(logged("OKAY (Legacy) WebAppLoaded "))
        scope.markWarn(GlobalMarker.AppDeepLink)
        assertEquals(InstrumentationEvent.SchemaType.LightningInteraction, stored("AppDeepLink").schemaType)
        assertEquals("native", stored("AppDeepLink").page!!.getString("context"))
        assertTrue(logged("WARN AppDeepLink "))

        scope.start(GlobalMarker.CustomTabsTabHidden) { setAttributes("n" to 1) }
        // IfNotStarted leaves the start that is already running untouched, so the attribute stays
        // n=1.
        scope.start(GlobalMarker.CustomTabsTabHidden, StartMode.IfNotStarted) { setAttributes("n" to 2) }
        scope.endError(GlobalMarker.CustomTabsTabHidden)
        assertEquals(1, stored("CustomTabsTabHidden").attributes!!.getInt("n"))
        assertTrue(logged("FAIL CustomTabsTabHidden{n=1} "))

        assertEquals(End.NotStarted, scope.tryEnd(GlobalMarker.CustomTabsOpenedInExternalApp) {})
        scope.start(GlobalMarker.CustomTabsOpenedInExternalApp)
        // The error raised in the block does not escape tryEnd; instead the marker is stored with
        // the error type.
        scope.tryEnd(GlobalMarker.CustomTabsOpenedInExternalApp) { error("no") }
        assertEquals(ErrorType.error, stored("CustomTabsOpenedInExternalApp").errorType)

        scope.mark(GlobalMarker.CommunityOverrideUrlLoading) {
            setAction(OverrideUrlLoadingAction.ShowErrorToast, "https://h.test/s/p?sid=1")
        }
        // The query, which here carries sid, is removed from the url attribute and replaced by a
        // note.
        assertEquals("https://h.test/s/p (query hidden)", stored("CommunityOverrideUrlLoading").attributes!!.getString("url"))
    }
}
