/*
 * Hosts the feedback flow as three scenes keyed by the integer ids in the companion object. The
 * issues and free-form scenes share one FeedbackViewModel, so both work with the same feedback
 * state. Back presses go to the scene manager first and reach the default activity handling only
 * when the manager does not consume them.
 */
package com.obnerex.community.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import com.obnerex.community.R
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.feedbackui.FreeFormSceneDelegate
import com.obnerex.community.feedbackui.IssuesScene
import com.obnerex.community.feedbackui.PrivacyPolicySceneDelegate
import com.obnerex.community.feedbackui.model.FeedbackViewModel
import com.obnerex.community.scene.SceneManager
import com.obnerex.community.scene.sceneManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class FeedbackActivity : ComponentActivity(), CoroutineScope by MainScope() {

    companion object {
        const val ISSUES_SCENE: Int = 0
        const val FREE_FORM_SCENE: Int = 1
        const val PRIVACY_POLICY_SCENE: Int = 2
    }

    private val viewModel: FeedbackViewModel by viewModels()

    /**
     * The scene ids here must match the companion constants, since scenes are registered under
     * those keys.
     */
    private val sceneManager: SceneManager = sceneManager {
        listOf(
            ISSUES_SCENE to IssuesScene(this@FeedbackActivity, viewModel),
            FREE_FORM_SCENE to FreeFormSceneDelegate(viewModel, GlobalServices.feedbackManager),
            PRIVACY_POLICY_SCENE to PrivacyPolicySceneDelegate()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.feedback_screen)
    }

    override fun onBackPressed() {
        // When onBack returns false, no scene handled the press, so the default handling finishes
        // the activity.
        if (!sceneManager.onBack()) {
            super.onBackPressed()
        }
    }
}

/**
 * Opens the feedback screen with an explicit intent carrying no extras.
 */
fun Activity.startFeedbackActivity() {
    startActivity(Intent(this, FeedbackActivity::class.java))
}
