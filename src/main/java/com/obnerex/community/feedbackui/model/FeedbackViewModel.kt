package com.obnerex.community.feedbackui.model

import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import com.obnerex.community.R

/**
 * What the user has entered on the feedback screen so far; kept across configuration changes.
 */
class FeedbackViewModel : ViewModel() {

    /**
     * label is a string resource, shown on the issue button and used as the feedback subject.
     */
    enum class Issue(@StringRes val label: Int) {
        Problem(R.string.feedback_issue_problem),
        Suggestion(R.string.feedback_issue_suggestion)
    }

    /**
     * Problem until the user picks an issue.
     */
    var issue: Issue = Issue.Problem

    var text: String = ""
}
