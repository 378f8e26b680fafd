package app.lorlafen.ren

import com.umeng.analytics.MobclickAgent
import com.youxiao.ssp.core.SSPSdk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android would (created, started, resumed) under Robolectric, and prints what
 * the stand-in SDKs were handed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity resumed: ${activity.javaClass.name}")
        println("ad SDK base context: ${SSPSdk.baseContext} (the activity's: ${SSPSdk.baseContext === activity.baseContext})")
        println("ad SDK init: application=${SSPSdk.application}, appId=${SSPSdk.appId}, debug=${SSPSdk.debug}")
        println("ad SDK setReqPermission: ${SSPSdk.reqPermission}")
        println("analytics: ${MobclickAgent.events}")
    }
}
