package com.obnerex.community.startgate

import android.app.Activity
import android.content.Context
import android.content.Intent
import kotlin.reflect.KClass

/**
 * A copy of [intent] (action, data, extras, flags) that opens [activity] instead.
 */
fun Context.withActivity(intent: Intent, activity: KClass<out Activity>): Intent =
  Intent(intent).setClassName(this, activity.java.name)
