/*
 * Binds the sandbox_switcher_screen layout: a LinearLayout root holding a custom URL field, a
 * spinner and a switch button. inflate creates the tree and passes its root to bind. bind finds
 * the three views in order and constructs the binding only when all of them exist; otherwise it
 * throws a NullPointerException naming the first missing id.
 */
package com.obnerex.community.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.obnerex.community.R;
import com.obnerex.community.activity.UrlTextInputLayout;

/**
 * Typed view handles for the sandbox_switcher_screen layout. An instance exists only once every
 * view has been found.
 */
public final class SandboxSwitcherScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final UrlTextInputLayout customUrl;

  @NonNull
  public final Spinner spinner;

  @NonNull
  public final MaterialButton switchButton;

  /**
   * Private; instances come only from bind, once every lookup has succeeded, which keeps the
   * public fields non-null.
   */
  private SandboxSwitcherScreenBinding(@NonNull LinearLayout rootView,
      @NonNull UrlTextInputLayout customUrl, @NonNull Spinner spinner,
      @NonNull MaterialButton switchButton) {
    this.rootView = rootView;
    this.customUrl = customUrl;
    this.spinner = spinner;
    this.switchButton = switchButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SandboxSwitcherScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SandboxSwitcherScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A given parent only supplies layout params; addView attaches the root when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.sandbox_switcher_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SandboxSwitcherScreenBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to the error below, reporting its id.
    int id;
    missingId: {
      // The lookup order decides which id is reported when several views are missing: custom_url
      // is checked first, then spinner, then switch_button.
      id = R.id.custom_url;
      UrlTextInputLayout customUrl = (UrlTextInputLayout) rootView.findViewById(id);
      if (customUrl == null) {
        break missingId;
      }

      id = R.id.spinner;
      Spinner spinner = (Spinner) rootView.findViewById(id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.switch_button;
      MaterialButton switchButton = (MaterialButton) rootView.findViewById(id);
      if (switchButton == null) {
        break missingId;
      }

      // The root is cast only after the lookups, so a root that is not a LinearLayout fails with
      // ClassCastException, not with the missing-view error.
      return new SandboxSwitcherScreenBinding((LinearLayout) rootView, customUrl, spinner,
          switchButton);
    }
    // The id still holds the last lookup attempted, which is the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
