/*
 * Shows the privacy-policy text under a title, inside a scroll view so long text can scroll.
 */
package com.obnerex.community.feedbackui

import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.obnerex.community.R
import com.obnerex.community.scene.Scene
import com.obnerex.community.scene.SceneManager

/**
 * Tells what is sent with feedback and how it is handled.
 */
class PrivacyPolicySceneDelegate : Scene {

    override fun createView(container: ViewGroup, sceneManager: SceneManager): View {
        val context = container.context
        val policy = TextView(context).apply { setText(R.string.feedback_privacy_policy) }
        // A ScrollView holds a single direct child, so title and text are wrapped in one column.
        return ScrollView(context).apply {
            addView(column(context, title(context, context.getString(R.string.feedback_privacy_policy_title)), policy))
        }
    }
}
