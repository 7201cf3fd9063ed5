/*
 * Finds the eight views of the playground_selector_screen layout under its FrameLayout root and
 * holds them in non-null fields. inflate builds the tree and hands its root to bind. bind looks
 * the views up in a fixed order and either constructs the binding with all of them or throws a
 * NullPointerException naming the first id it did not find. The root is cast rather than looked
 * up, and only after every lookup has succeeded.
 */
package com.obnerex.community.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.obnerex.community.R;
import com.obnerex.community.activity.UrlTextInputLayout;

/**
 * Typed view handles for the playground_selector_screen layout: the EULA section and the community
 * selection section. An instance exists only once every view has been found.
 */
public final class PlaygroundSelectorScreenBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the only handle that is not found by id.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CheckBox ignoreUrlTestingErrors;

  @NonNull
  public final MaterialButton launchCommunityButton;

  @NonNull
  public final Spinner playgroundCommunitySpinner;

  @NonNull
  public final ScrollView playgroundCommunitySelection;

  @NonNull
  public final LinearLayout playgroundEula;

  @NonNull
  public final MaterialButton playgroundEulaAgree;

  @NonNull
  public final WebView playgroundEulaWebView;

  @NonNull
  public final UrlTextInputLayout urlInputTextLayout;

  /**
   * Private, so within this class bind is the only caller, and bind calls it only after every
   * lookup has returned non-null.
   */
  private PlaygroundSelectorScreenBinding(@NonNull FrameLayout rootView,
      @NonNull CheckBox ignoreUrlTestingErrors, @NonNull MaterialButton launchCommunityButton,
      @NonNull Spinner playgroundCommunitySpinner,
      @NonNull ScrollView playgroundCommunitySelection, @NonNull LinearLayout playgroundEula,
      @NonNull MaterialButton playgroundEulaAgree, @NonNull WebView playgroundEulaWebView,
      @NonNull UrlTextInputLayout urlInputTextLayout) {
    this.rootView = rootView;
    this.ignoreUrlTestingErrors = ignoreUrlTestingErrors;
    this.launchCommunityButton = launchCommunityButton;
    this.playgroundCommunitySpinner = playgroundCommunitySpinner;
    this.playgroundCommunitySelection = playgroundCommunitySelection;
    this.playgroundEula = playgroundEula;
    this.playgroundEulaAgree = playgroundEulaAgree;
    this.playgroundEulaWebView = playgroundEulaWebView;
    this.urlInputTextLayout = urlInputTextLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlaygroundSelectorScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing no parent and false: the root gets no layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlaygroundSelectorScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps attaching out of the inflater; the parent only supplies layout params,
    // and addView attaches the root when asked.
    View root = inflater.inflate(R.layout.playground_selector_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlaygroundSelectorScreenBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to the error below, reporting its id.
    int id;
    missingId: {
      id = R.id.ignore_url_testing_errors;
      // findViewById searches the whole subtree from the root, so the views may sit at any depth.
      // Each cast assumes its id belongs to a view of the declared type; a mismatch throws
      // ClassCastException rather than the missing-view error.
      CheckBox ignoreUrlTestingErrors = (CheckBox) rootView.findViewById(id);
      if (ignoreUrlTestingErrors == null) {
        break missingId;
      }

      id = R.id.launch_community_button;
      MaterialButton launchCommunityButton = (MaterialButton) rootView.findViewById(id);
      if (launchCommunityButton == null) {
        break missingId;
      }

      id = R.id.playground_community_spinner;
      Spinner playgroundCommunitySpinner = (Spinner) rootView.findViewById(id);
      if (playgroundCommunitySpinner == null) {
        break missingId;
      }

      id = R.id.playground_community_selection;
      ScrollView playgroundCommunitySelection = (ScrollView) rootView.findViewById(id);
      if (playgroundCommunitySelection == null) {
        break missingId;
      }

      id = R.id.playground_eula;
      LinearLayout playgroundEula = (LinearLayout) rootView.findViewById(id);
      if (playgroundEula == null) {
        break missingId;
      }

      id = R.id.playground_eula_agree;
      MaterialButton playgroundEulaAgree = (MaterialButton) rootView.findViewById(id);
      if (playgroundEulaAgree == null) {
        break missingId;
      }

      id = R.id.playground_eula_web_view;
      WebView playgroundEulaWebView = (WebView) rootView.findViewById(id);
      if (playgroundEulaWebView == null) {
        break missingId;
      }

      id = R.id.url_input_text_layout;
      UrlTextInputLayout urlInputTextLayout = (UrlTextInputLayout) rootView.findViewById(id);
      if (urlInputTextLayout == null) {
        break missingId;
      }

      // Reached only when all eight lookups found their view. The FrameLayout cast of the root is
      // the one step here that can still fail.
      return new PlaygroundSelectorScreenBinding((FrameLayout) rootView, ignoreUrlTestingErrors,
          launchCommunityButton, playgroundCommunitySpinner, playgroundCommunitySelection,
          playgroundEula, playgroundEulaAgree, playgroundEulaWebView, urlInputTextLayout);
    }
    // The id still holds the last lookup attempted, which is the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName returns the id's qualified form (package, type and entry name), so the
    // message names the missing view as a resource rather than as a bare number.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
