/*
 * Stand-in for the ad SDK: it shows no ads and only keeps what the app hands it.
 */
package com.youxiao.ssp.core

import android.app.Application
import android.content.Context

object SSPSdk {
    @JvmStatic
    var baseContext: Context? = null
        private set
    @JvmStatic
    var application: Application? = null
        private set
    @JvmStatic
    var appId: String? = null
        private set
    @JvmStatic
    var debug: Boolean? = null
        private set
    @JvmStatic
    var reqPermission: Boolean? = null
        private set

    @JvmStatic
    fun attachBaseContext(context: Context) {
        baseContext = context
    }

    @JvmStatic
    fun init(application: Application, appId: String, debug: Boolean) {
        this.application = application
        this.appId = appId
        this.debug = debug
    }

    @JvmStatic
    fun setReqPermission(request: Boolean) {
        reqPermission = request
    }
}
