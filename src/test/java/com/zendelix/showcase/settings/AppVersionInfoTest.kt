/*
 * Checks the three outcomes of AppVersionInfo.onAppStart, judged by the code stored under
 * "app_version_code". The first start is an install, and a repeat start is VersionUnchanged. An
 * older stored code yields a VersionUpdate carrying both codes.
 */
package com.zendelix.showcase.settings

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppVersionInfoTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun installThenUnchangedThenUpdateFromAnOlderStoredCode() {
        val first = AppVersionInfo(context).onAppStart()
        assertTrue(first is VersionInstall)
        assertEquals(2022350, (first as VersionInstall).versionCode)
        assertSame(VersionUnchanged, AppVersionInfo(context).onAppStart())

        // commit writes at once, so the next AppVersionInfo reads the older code.
        context.getSharedPreferences("version_info_preferences", Context.MODE_PRIVATE).edit()
            .putInt("app_version_code", 849126).commit()
        val update = AppVersionInfo(context).onAppStart() as VersionUpdate
        assertEquals(849126, update.fromVersionCode())
        assertEquals(2022350, update.toVersionCode())
        // After the update the current code is stored, so a new instance reports unchanged.
        assertSame(VersionUnchanged, AppVersionInfo(context).versionEvent)
    }
}
