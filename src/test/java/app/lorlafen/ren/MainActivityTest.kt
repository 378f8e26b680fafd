/*
 * Starts MainActivity under Robolectric and checks the values then found on SSPSdk (the activity's
 * own base context and application, an app id, debug on, permission requests off) and on
 * MobclickAgent, which records one resume event and then a pause event once the controller pauses
 * the activity.
 */
package app.lorlafen.ren

import com.umeng.analytics.MobclickAgent
import com.youxiao.ssp.core.SSPSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startHandsTheSdksWhatTheyNeed() {
        // setup() drives the activity through create, start and resume, so the resume event is
        // already recorded when the first check runs.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertSame(activity.baseContext, SSPSdk.baseContext)
        assertSame(activity.application, SSPSdk.application)
        assertEquals("YOUR_SSP_APP_ID", SSPSdk.appId)
        assertEquals(true, SSPSdk.debug)
        assertEquals(false, SSPSdk.reqPermission)
        assertEquals(listOf("onResume:MainActivity"), MobclickAgent.events)
        controller.pause()
        assertEquals(listOf("onResume:MainActivity", "onPause:MainActivity"), MobclickAgent.events)
    }
}
