/*
 * Checks the app logger's masking and level handling through the captured logs. Error and warning
 * lines, including exception messages, mask user ids, while info text passes unchanged; the test
 * also checks that the Cordova log level allows info but not debug.
 */
package com.obnerex.community.logging

import android.util.Log
import com.obnerex.community.app.GlobalServices
import org.apache.cordova.LOG
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CommunityLoggerTest {

    @Test
    fun errorsAndWarningsHideUserIdsAndInfoPassesTextUnchanged() {
        val logger = GlobalServices.logger
        val ids = "user 005xx000001Sv6A, user 005xx000001Sv6AAAS, org 00Dxx0000001gEH, word abcdefghijklmno"
        logger.e(ids, IllegalStateException("failed for 005xx000001Sv6A"))
        logger.w("user 005xx000001Sv6A", RuntimeException())
        logger.i("user 005xx000001Sv6A")

        // Each message is prefixed with the calling class's name, which filters out lines written
        // by other tests.
        val logs = ShadowLog.getLogsForTag("CommunityApp").filter { it.msg.startsWith("CommunityLoggerTest: ") }
        val error = logs[0].msg
        assertEquals(Log.ERROR, logs[0].type)
        // Each user id keeps only its last four characters: the 15-character one becomes 11 stars
        // plus Sv6A, and the 18-character one 14 stars plus AAAS. The org id and the plain
        // 15-letter word stay as they are.
        assertTrue(error.startsWith("CommunityLoggerTest: user ***********Sv6A, user **************AAAS, org 00Dxx0000001gEH, word abcdefghijklmno\n"))
        assertTrue(error.contains("IllegalStateException: failed for ***********Sv6A"))
        assertTrue(error.contains("at com.obnerex.community.logging.CommunityLoggerTest"))
        assertTrue(logs[1].msg.startsWith("CommunityLoggerTest: user ***********Sv6A\njava.lang.RuntimeException"))
        // Info text keeps the id unmasked.
        assertEquals("CommunityLoggerTest: user 005xx000001Sv6A", logs[2].msg)
        assertTrue(LOG.isLoggable(Log.INFO))
        assertFalse(LOG.isLoggable(Log.DEBUG))
    }
}
