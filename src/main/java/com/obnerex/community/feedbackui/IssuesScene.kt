/*
 * Lists one button per FeedbackViewModel.Issue plus a privacy-policy button. Picking an issue
 * stores it in the view model and then moves to the free-form scene, which reads it as the
 * subject.
 */
package com.obnerex.community.feedbackui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.ComponentActivity
import com.obnerex.community.R
import com.obnerex.community.activity.FeedbackActivity
import com.obnerex.community.feedbackui.model.FeedbackViewModel
import com.obnerex.community.scene.Scene
import com.obnerex.community.scene.SceneManager

/**
 * Lets the user pick what the feedback is about, or read what is sent with it.
 */
class IssuesScene(
    private val activity: ComponentActivity,
    private val viewModel: FeedbackViewModel
) : Scene {

    override fun createView(container: ViewGroup, sceneManager: SceneManager): View {
        // Buttons follow the enum's declaration order.
        val issues = FeedbackViewModel.Issue.values().map { issue ->
            Button(activity).apply {
                setText(issue.label)
                setOnClickListener {
                    // The issue must be stored before show, because the next scene reads it when
                    // building its view.
                    viewModel.issue = issue
                    sceneManager.show(FeedbackActivity.FREE_FORM_SCENE)
                }
            }
        }
        val privacyPolicy = Button(activity).apply {
            setText(R.string.feedback_privacy_policy_title)
            setOnClickListener { sceneManager.show(FeedbackActivity.PRIVACY_POLICY_SCENE) }
        }
        // The issue buttons are spread between the title and the privacy-policy button.
        return column(activity, title(activity, activity.getString(R.string.feedback_issues_title)), *issues.toTypedArray(), privacyPolicy)
    }
}
