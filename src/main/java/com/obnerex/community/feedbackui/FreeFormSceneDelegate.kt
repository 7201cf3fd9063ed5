/*
 * Shows a title, a text box and a Send button. Typed text is stored in the FeedbackViewModel as it
 * changes. Send passes that text to FeedbackManager.sendFeedback inside the activity's lifecycle
 * scope.
 */
package com.obnerex.community.feedbackui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.obnerex.community.R
import com.obnerex.community.feedback.FeedbackManager
import com.obnerex.community.feedbackui.model.FeedbackViewModel
import com.obnerex.community.scene.Scene
import com.obnerex.community.scene.SceneManager
import kotlinx.coroutines.launch

/**
 * The user writes the feedback; Send uploads the logs and hands the text to an app of the user's
 * choice, then closes the feedback screen.
 */
class FreeFormSceneDelegate(
    private val viewModel: FeedbackViewModel,
    private val feedbackManager: FeedbackManager
) : Scene {

    override fun createView(container: ViewGroup, sceneManager: SceneManager): View {
        // The container must belong to a ComponentActivity; any other context throws
        // ClassCastException.
        val activity = container.context as ComponentActivity
        val subject = activity.getString(viewModel.issue.label)
        val text = EditText(activity).apply {
            setHint(R.string.feedback_free_form_hint)
            minLines = 5
            setText(viewModel.text)
            // Storing each edit lets a rebuilt view restore the text through setText above.
            doAfterTextChanged { viewModel.text = it?.toString() ?: "" }
        }
        val send = Button(activity).apply { setText(R.string.feedback_send) }
        send.setOnClickListener {
            // The button is disabled until sendFeedback returns, so repeated taps cannot start
            // parallel uploads.
            send.isEnabled = false
            activity.lifecycleScope.launch {
                val isOpened = feedbackManager.sendFeedback(activity, subject, viewModel.text)
                send.isEnabled = true
                // The screen closes only when a sending app was opened; otherwise the user keeps
                // their text.
                if (isOpened) activity.finish()
            }
        }
        return column(activity, title(activity, subject), text, send)
    }
}
