/*
 * Holds typed references to the discovery screen's views so callers need no per-view lookups. The
 * two-argument inflate inflates the layout detached, adds it to a parent only when asked, and
 * hands the root to bind. bind resolves each child id in a fixed order and either returns a fully
 * populated instance or throws naming the first id it could not find. All fields are final and set
 * once in the private constructor, so an instance exists only when every view was found.
 */
package com.garmenix.printer.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.garmenix.printer.agent.R;

public final class ActivityDiscoveryBinding implements ViewBinding {
  /**
   * The top-level view is private and exposed only through getRoot, which satisfies the
   * ViewBinding contract.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnManualAdd;

  @NonNull
  public final MaterialButton btnScan;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView rvDevices;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvNetwork;

  @NonNull
  public final TextView tvStatus;

  private ActivityDiscoveryBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnManualAdd, @NonNull MaterialButton btnScan,
      @NonNull ProgressBar progress, @NonNull RecyclerView rvDevices,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvNetwork, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.btnManualAdd = btnManualAdd;
    this.btnScan = btnScan;
    this.progress = progress;
    this.rvDevices = rvDevices;
    this.toolbar = toolbar;
    this.tvNetwork = tvNetwork;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDiscoveryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDiscoveryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout root rather than the
    // parent; a given parent only supplies layout parameters, and attaching is done explicitly
    // below.
    View root = inflater.inflate(R.layout.activity_discovery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDiscoveryBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // Each step sets id before searching, so a null result breaks out with id holding exactly that
    // view's resource id; for example, if btn_scan is absent, id equals R.id.btn_scan and the
    // btn_manual_add already found is discarded.
    missingId: {
      id = R.id.btn_manual_add;
      MaterialButton btnManualAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnManualAdd == null) {
        break missingId;
      }

      id = R.id.btn_scan;
      MaterialButton btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.rv_devices;
      RecyclerView rvDevices = ViewBindings.findChildViewById(rootView, id);
      if (rvDevices == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_network;
      TextView tvNetwork = ViewBindings.findChildViewById(rootView, id);
      if (tvNetwork == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a CoordinatorLayout; any other root type
      // fails here with ClassCastException rather than the missing-view error.
      return new ActivityDiscoveryBinding((CoordinatorLayout) rootView, btnManualAdd, btnScan,
          progress, rvDevices, toolbar, tvNetwork, tvStatus);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
