/*
 * Wraps the inflated main_screen view tree, whose root is itself the coordinator, and also holds
 * the activity, view model and lifecycle owner that callers set on it. inflate builds the views
 * and passes the root to bind, which casts it and constructs the instance. The three variables
 * stay null until their setters run.
 */
package com.obnerex.community.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewbinding.ViewBinding;

import com.obnerex.community.R;
import com.obnerex.community.activity.CommunitiesWebviewActivity;
import com.obnerex.community.activity.model.MainViewModel;

/**
 * Typed view handles for the main_screen layout, plus the screen's variables (its activity, view
 * model and lifecycle owner), which the activity sets right after inflating.
 */
public final class MainScreenBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * The layout's root, which also hosts snackbars.
   */
  @NonNull
  public final CoordinatorLayout coordinator;

  /**
   * Null until setActivity runs; within this class only its getter reads it.
   */
  @Nullable
  private CommunitiesWebviewActivity activity;

  @Nullable
  private MainViewModel viewModel;

  @Nullable
  private LifecycleOwner lifecycleOwner;

  /**
   * bind passes the same object for both parameters, so rootView and coordinator are one view.
   */
  private MainScreenBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout coordinator) {
    this.rootView = rootView;
    this.coordinator = coordinator;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @Nullable
  public CommunitiesWebviewActivity getActivity() {
    return activity;
  }

  public void setActivity(@Nullable CommunitiesWebviewActivity activity) {
    this.activity = activity;
  }

  @Nullable
  public MainViewModel getViewModel() {
    return viewModel;
  }

  public void setViewModel(@Nullable MainViewModel viewModel) {
    this.viewModel = viewModel;
  }

  @Nullable
  public LifecycleOwner getLifecycleOwner() {
    return lifecycleOwner;
  }

  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    this.lifecycleOwner = lifecycleOwner;
  }

  /**
   * With no parent, the root gets no layout params from a container and is not attached.
   */
  @NonNull
  public static MainScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view here: a given parent only supplies layout params, and
    // addView below attaches the root only when attachToParent is true.
    View root = inflater.inflate(R.layout.main_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainScreenBinding bind(@NonNull View rootView) {
    // The coordinator is the root itself, so there is no lookup that can fail.
    CoordinatorLayout coordinator = (CoordinatorLayout) rootView;
    return new MainScreenBinding(coordinator, coordinator);
  }
}
