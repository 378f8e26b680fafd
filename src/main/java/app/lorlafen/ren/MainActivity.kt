/*
 * A Flutter host activity that hands its base context to SSPSdk before the rest of startup,
 * initializes SSPSdk in onCreate with permission requests turned off, and reports each resume and
 * pause to MobclickAgent.
 */
package app.lorlafen.ren

import android.content.Context
import android.os.Bundle
import com.umeng.analytics.MobclickAgent
import com.youxiao.ssp.core.SSPSdk
import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        SSPSdk.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SSPSdk.init(application, "YOUR_SSP_APP_ID", true)
        SSPSdk.setReqPermission(false)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
