/*
 * Maps the printer list screen's views to typed fields: a toolbar, discover and resync buttons, a
 * RecyclerView for printers and two header text views. Inflation goes through one overload that
 * inflates detached, attaches only on request, then delegates to bind. bind resolves the six ids
 * in order and returns a complete instance or throws with the first missing id's resource name.
 */
package com.garmenix.printer.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class ActivityPrintersBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnDiscover;

  @NonNull
  public final MaterialButton btnResync;

  @NonNull
  public final RecyclerView rvPrinters;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvStoreHeader;

  @NonNull
  public final TextView tvSummary;

  /**
   * The constructor is private, so the only way to get an instance is through bind, which passes
   * it only views it actually found.
   */
  private ActivityPrintersBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnDiscover, @NonNull MaterialButton btnResync,
      @NonNull RecyclerView rvPrinters, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvStoreHeader, @NonNull TextView tvSummary) {
    this.rootView = rootView;
    this.btnDiscover = btnDiscover;
    this.btnResync = btnResync;
    this.rvPrinters = rvPrinters;
    this.toolbar = toolbar;
    this.tvStoreHeader = tvStoreHeader;
    this.tvSummary = tvSummary;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrintersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrintersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while not attaching lets the root's layout attributes be resolved against
    // that parent, which the null parent from the one-argument overload does not do.
    View root = inflater.inflate(R.layout.activity_printers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrintersBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // The error path names the earliest missing id in this order: btn_discover, btn_resync,
    // rv_printers, toolbar, tv_store_header, tv_summary; e.g. with both rv_printers and tv_summary
    // gone, the message names rv_printers.
    missingId: {
      id = R.id.btn_discover;
      MaterialButton btnDiscover = ViewBindings.findChildViewById(rootView, id);
      if (btnDiscover == null) {
        break missingId;
      }

      id = R.id.btn_resync;
      MaterialButton btnResync = ViewBindings.findChildViewById(rootView, id);
      if (btnResync == null) {
        break missingId;
      }

      id = R.id.rv_printers;
      RecyclerView rvPrinters = ViewBindings.findChildViewById(rootView, id);
      if (rvPrinters == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_store_header;
      TextView tvStoreHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvStoreHeader == null) {
        break missingId;
      }

      id = R.id.tv_summary;
      TextView tvSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSummary == null) {
        break missingId;
      }

      // Casting to CoordinatorLayout assumes that is the layout's root element; a different root
      // type fails with ClassCastException instead of the missing-view message.
      return new ActivityPrintersBinding((CoordinatorLayout) rootView, btnDiscover, btnResync,
          rvPrinters, toolbar, tvStoreHeader, tvSummary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
