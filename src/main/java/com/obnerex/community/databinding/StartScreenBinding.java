/*
 * Binds the start_screen layout, whose only handle is its CoordinatorLayout root. bind casts the
 * root and uses it for both the root and the coordinator field. inflate creates the tree and, when
 * asked, attaches it to a parent before binding.
 */
package com.obnerex.community.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import com.obnerex.community.R;

/**
 * Typed view handle for the start_screen layout, whose root coordinator hosts the offline
 * snackbar.
 */
public final class StartScreenBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final CoordinatorLayout coordinator;

  private StartScreenBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout coordinator) {
    // Both fields end up holding the same view, because bind passes the root twice.
    this.rootView = rootView;
    this.coordinator = coordinator;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StartScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StartScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.start_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A root of another type fails the cast with ClassCastException; unlike layouts that look up
   * child views, this bind has no missing-view error.
   */
  @NonNull
  public static StartScreenBinding bind(@NonNull View rootView) {
    // The coordinator is the root itself, so there is no lookup that can fail.
    CoordinatorLayout coordinator = (CoordinatorLayout) rootView;
    return new StartScreenBinding(coordinator, coordinator);
  }
}
