/*
 * Wraps the top action bar layout, a FrameLayout root with a single close button, in a typed
 * binding. inflate builds the layout and passes its root to bind. bind checks that the button
 * exists and builds the object, or throws an error naming the missing id.
 */
package com.salesforce.barcodescannerplugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;

import com.salesforce.barcodescannerplugin.R;

public final class TopActionBarInLiveCameraBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatImageButton closeButton;

  private TopActionBarInLiveCameraBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatImageButton closeButton) {
    this.rootView = rootView;
    this.closeButton = closeButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TopActionBarInLiveCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TopActionBarInLiveCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params here; attaching happens through addView, so attaching
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.top_action_bar_in_live_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TopActionBarInLiveCameraBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block to the error below, reporting its id.
    int id;
    missingId: {
      id = R.id.close_button;
      AppCompatImageButton closeButton = (AppCompatImageButton) rootView.findViewById(id);
      if (closeButton == null) {
        break missingId;
      }

      // The root must be a FrameLayout or this cast throws ClassCastException; finding the button
      // does not ensure that.
      return new TopActionBarInLiveCameraBinding((FrameLayout) rootView, closeButton);
    }
    // Reached only through the break above, so id here is always close_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
