/*
 * Gives typed access to the log screen's toolbar, two buttons, scroll container and log text view.
 * inflate produces the layout root without attaching it, adds it to the given parent only when
 * asked, and then bind looks up the five children by id. The instance is built only after all five
 * lookups succeed; otherwise a NullPointerException carrying the missing id's resource name is
 * thrown.
 */
package com.garmenix.printer.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.garmenix.printer.agent.R;

public final class ActivityLogsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialButton btnClearLogs;

  @NonNull
  public final MaterialButton btnRefreshLogs;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvLogs;

  private ActivityLogsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialButton btnClearLogs, @NonNull MaterialButton btnRefreshLogs,
      @NonNull ScrollView scroll, @NonNull MaterialToolbar toolbar, @NonNull TextView tvLogs) {
    this.rootView = rootView;
    this.btnClearLogs = btnClearLogs;
    this.btnRefreshLogs = btnRefreshLogs;
    this.scroll = scroll;
    this.toolbar = toolbar;
    this.tvLogs = tvLogs;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_logs, parent, false);
    // Attaching happens only after inflating with attach set to false, so the view handed to bind
    // is always the layout root, never the parent group.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // Lookups run in the listed order, so when several views are missing the error names the first
    // one checked, e.g. btn_clear_logs before tv_logs.
    missingId: {
      id = R.id.btn_clear_logs;
      MaterialButton btnClearLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLogs == null) {
        break missingId;
      }

      id = R.id.btn_refresh_logs;
      MaterialButton btnRefreshLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshLogs == null) {
        break missingId;
      }

      id = R.id.scroll;
      ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_logs;
      TextView tvLogs = ViewBindings.findChildViewById(rootView, id);
      if (tvLogs == null) {
        break missingId;
      }

      // The root cast requires the layout's top element to be a CoordinatorLayout, matching the
      // type getRoot declares.
      return new ActivityLogsBinding((CoordinatorLayout) rootView, btnClearLogs, btnRefreshLogs,
          scroll, toolbar, tvLogs);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
