/*
 * Stand-in for the Flutter engine host's FlutterActivity: a plain Activity, so that the app's
 * MainActivity runs without the Flutter engine.
 */
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
