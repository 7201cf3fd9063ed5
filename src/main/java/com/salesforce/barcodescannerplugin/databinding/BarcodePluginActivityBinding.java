/*
 * Binds the views of the barcode_plugin_activity layout into one object, so callers reach each
 * widget through a typed final field instead of looking it up by id. The inflate overloads build
 * the layout and hand its root to bind. bind looks up every required child by id and casts it,
 * then either builds the binding or throws an error naming the first id it could not find. The top
 * action bar is looked up as a plain view and wrapped by its own binding, which checks for its
 * close button.
 */
package com.salesforce.barcodescannerplugin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.salesforce.barcodescannerplugin.BarcodeScannerFocusIndicatorView;
import com.salesforce.barcodescannerplugin.BarcodeScannerPreviewView;
import com.salesforce.barcodescannerplugin.R;

/**
 * Holds the root and nine child references, all set once in the private constructor and never
 * reassigned.
 */
public final class BarcodePluginActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar firebaseMlLoadingIndicator;

  @NonNull
  public final BarcodeScannerFocusIndicatorView focusBox;

  @NonNull
  public final ImageView frozenFrame;

  @NonNull
  public final FrameLayout frozenFrameWrapper;

  @NonNull
  public final BarcodeScannerPreviewView previewView;

  @NonNull
  public final ImageView scanSuccessIndicator;

  @NonNull
  public final ProgressBar scanningIndicator;

  @NonNull
  public final TextView statusText;

  /**
   * Kept as a nested binding rather than a raw view, so the bar's children, such as its close
   * button, are reached through its own typed fields.
   */
  @NonNull
  public final TopActionBarInLiveCameraBinding topActionBar;

  private BarcodePluginActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar firebaseMlLoadingIndicator,
      @NonNull BarcodeScannerFocusIndicatorView focusBox, @NonNull ImageView frozenFrame,
      @NonNull FrameLayout frozenFrameWrapper, @NonNull BarcodeScannerPreviewView previewView,
      @NonNull ImageView scanSuccessIndicator, @NonNull ProgressBar scanningIndicator,
      @NonNull TextView statusText, @NonNull TopActionBarInLiveCameraBinding topActionBar) {
    this.rootView = rootView;
    this.firebaseMlLoadingIndicator = firebaseMlLoadingIndicator;
    this.focusBox = focusBox;
    this.frozenFrame = frozenFrame;
    this.frozenFrameWrapper = frozenFrameWrapper;
    this.previewView = previewView;
    this.scanSuccessIndicator = scanSuccessIndicator;
    this.scanningIndicator = scanningIndicator;
    this.statusText = statusText;
    this.topActionBar = topActionBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BarcodePluginActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BarcodePluginActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so the parent only supplies layout params; attaching is
    // done by addView below, which means attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.barcode_plugin_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BarcodePluginActivityBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block to the error below, reporting its id.
    int id;
    missingId: {
      // Ids are checked in this fixed order, so when several views are missing the error names the
      // earliest one, for example firebase_ml_loading_indicator ahead of focus_box.
      id = R.id.firebase_ml_loading_indicator;
      ProgressBar firebaseMlLoadingIndicator = (ProgressBar) rootView.findViewById(id);
      if (firebaseMlLoadingIndicator == null) {
        break missingId;
      }

      id = R.id.focus_box;
      BarcodeScannerFocusIndicatorView focusBox = (BarcodeScannerFocusIndicatorView) rootView.findViewById(id);
      if (focusBox == null) {
        break missingId;
      }

      id = R.id.frozen_frame;
      ImageView frozenFrame = (ImageView) rootView.findViewById(id);
      if (frozenFrame == null) {
        break missingId;
      }

      id = R.id.frozen_frame_wrapper;
      FrameLayout frozenFrameWrapper = (FrameLayout) rootView.findViewById(id);
      if (frozenFrameWrapper == null) {
        break missingId;
      }

      id = R.id.preview_view;
      BarcodeScannerPreviewView previewView = (BarcodeScannerPreviewView) rootView.findViewById(id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.scan_success_indicator;
      ImageView scanSuccessIndicator = (ImageView) rootView.findViewById(id);
      if (scanSuccessIndicator == null) {
        break missingId;
      }

      id = R.id.scanning_indicator;
      ProgressBar scanningIndicator = (ProgressBar) rootView.findViewById(id);
      if (scanningIndicator == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = (TextView) rootView.findViewById(id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.top_action_bar;
      // Looked up as a plain View because the nested bind below does its own typed lookup and its
      // own cast of this view.
      View topActionBar = rootView.findViewById(id);
      if (topActionBar == null) {
        break missingId;
      }
      // Can itself throw the same kind of error for a missing close_button, and that message names
      // the inner id rather than top_action_bar.
      TopActionBarInLiveCameraBinding binding_topActionBar = TopActionBarInLiveCameraBinding.bind(topActionBar);

      // The root must really be a ConstraintLayout; any other type fails this cast with a
      // ClassCastException, even after every child was found.
      return new BarcodePluginActivityBinding((ConstraintLayout) rootView,
          firebaseMlLoadingIndicator, focusBox, frozenFrame, frozenFrameWrapper, previewView,
          scanSuccessIndicator, scanningIndicator, statusText, binding_topActionBar);
    }
    // id still holds the last value assigned before the break, which is the missing view's id;
    // getResourceName turns it into a readable package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
