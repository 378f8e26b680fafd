/*
 * Stand-in for the analytics SDK: it sends nothing and only records the lifecycle calls it gets.
 */
package com.umeng.analytics

import android.content.Context

object MobclickAgent {
    @JvmStatic
    val events: MutableList<String> = ArrayList()

    @JvmStatic
    fun onResume(context: Context) {
        events.add("onResume:${context.javaClass.simpleName}")
    }

    @JvmStatic
    fun onPause(context: Context) {
        events.add("onPause:${context.javaClass.simpleName}")
    }
}
