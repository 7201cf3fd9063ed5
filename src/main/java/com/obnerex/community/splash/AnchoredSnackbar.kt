/*
 * Builds a custom bottom bar holding a text line, an action button and a progress bar, inflated
 * and tinted by the make factory. Callers move it between three states (loading indicator, action
 * button, text only) by fading views with view property animators. showActionButton runs inside
 * hideLoadingIndicator's end action, so the button starts fading in only after the spinner is
 * gone. updateText slides the text away and back while the bar is shown, swapping the string at
 * the turning point, and sets it at once otherwise.
 */
package com.obnerex.community.splash

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.BaseTransientBottomBar.Duration
import com.obnerex.community.R

class AnchoredSnackbar(
  parent: ViewGroup,
  content: View,
  contentViewCallback: com.google.android.material.snackbar.ContentViewCallback,
  private val textView: TextView,
  val actionBtn: Button,
  private val progressBar: ProgressBar
) : BaseTransientBottomBar<AnchoredSnackbar>(parent, content, contentViewCallback) {

  /**
   * Both hooks do nothing, so the base class's own movement of the whole bar is the only show and
   * hide animation.
   */
  class ContentViewCallback(val content: View) : com.google.android.material.snackbar.ContentViewCallback {
    override fun animateContentIn(delay: Int, duration: Int) {}
    override fun animateContentOut(delay: Int, duration: Int) {}
  }

  companion object Factory {
    @SuppressLint("RestrictedApi")
    fun make(parent: ViewGroup, @Duration duration: Int): AnchoredSnackbar {
      // Passing the parent with attachToRoot false gives the view the parent's layout params
      // without adding it; the base class attaches it when shown.
      val content = LayoutInflater.from(parent.context).inflate(
        R.layout.anchored_snackbar_layout, parent, false)

      // These casts throw if the layout lacks one of the ids or holds another view type there.
      val textView = content.findViewById<View>(R.id.snackbar_text) as TextView
      val actionBtn = content.findViewById<View>(R.id.snackbar_action) as Button
      val progressBar = content.findViewById<View>(R.id.snackbar_progressbar) as ProgressBar
      val viewCallback = ContentViewCallback(content)

      val snackbar = AnchoredSnackbar(
        parent,
        content,
        viewCallback,
        textView,
        actionBtn,
        progressBar)
      snackbar.view.setBackgroundColor(ContextCompat.getColor(
        parent.context, R.color.safeBackground))
      snackbar.duration = duration

      return snackbar
    }
  }

  fun setText(@StringRes textId: Int): AnchoredSnackbar {
    textView.text = context.getText(textId)
    return this
  }

  fun updateText(@StringRes textId: Int) {
    // When the bar is not shown there is nothing to animate, so the else branch sets the text
    // directly.
    if (isShown) {
      val height = view.height
      // Slides the text out and back in, swapping it while it is hidden
      val flip = ObjectAnimator.ofFloat(textView, "translationY", height.toFloat()).apply {
        duration = 1000
        repeatMode = ValueAnimator.REVERSE
        repeatCount = 1
        interpolator = AccelerateDecelerateInterpolator()

        addListener(object : Animator.AnimatorListener {
          override fun onAnimationRepeat(animation: Animator) {
            textView.text = context.getText(textId)
          }

          override fun onAnimationEnd(animation: Animator) {}
          override fun onAnimationCancel(animation: Animator) {}
          override fun onAnimationStart(animation: Animator) {}
        })
      }

      flip.start()
    } else {
      setText(textId)
    }
  }

  fun showLoadingIndicator() {
    actionBtn.visibility = View.GONE
    // Setting alpha to 0 before making it visible keeps it from appearing before the fade; it
    // stays transparent for 1000 ms, then fades in over 300 ms.
    progressBar.alpha = 0f
    progressBar.visibility = View.VISIBLE

    progressBar.animate()
      .setDuration(300)
      .setStartDelay(1000)
      .alpha(1f)
      .start()
  }

  /**
   * Forces the bar opaque and visible first, so the fade runs from full even when no show call
   * came before; block runs only when the fade ends, startDelay plus 300 ms after the call, and
   * not if the animation is cancelled.
   */
  fun hideLoadingIndicator(startDelay: Long = 1000, block: (() -> Unit)?) {
    progressBar.alpha = 1f
    progressBar.visibility = View.VISIBLE
    progressBar.animate()
      .setDuration(300)
      .setStartDelay(startDelay)
      .alpha(0f)
      .withEndAction {
        progressBar.visibility = View.GONE
        block?.invoke()
      }
      .start()
  }

  fun showActionButton(
    @StringRes btnTextId: Int,
    @StringRes textId: Int? = null,
    startDelay: Long = 1000,
    onClick: (() -> Unit)?
  ) {
    // The hide uses its default 1000 ms delay and startDelay applies only to the button; with
    // defaults the spinner fades from 1000 to 1300 ms, any text flip starts at 1300 ms, and the
    // button fades from 2300 to 2600 ms.
    hideLoadingIndicator {
      if (textId != null) {
        updateText(textId)
      }
      actionBtn.setText(btnTextId)
      actionBtn.alpha = 0f
      actionBtn.visibility = View.VISIBLE
      actionBtn.animate()
        .setDuration(300)
        .setStartDelay(startDelay)
        .alpha(1f)
        .withEndAction {
          // The click listener is set only after the fade ends, so a listener from an earlier call
          // stays in effect until then.
          actionBtn.setOnClickListener { onClick?.invoke() }
        }
        .start()
    }
  }

  fun showOnlyText(@StringRes textId: Int) {
    progressBar.visibility = View.GONE
    actionBtn.visibility = View.GONE
    setText(textId)
    showIfNotShown()
  }

  fun showIfNotShown() {
    if (!isShown) {
      show()
    }
  }
}
