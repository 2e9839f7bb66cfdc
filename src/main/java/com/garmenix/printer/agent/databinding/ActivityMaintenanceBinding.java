/*
 * Collects the maintenance screen's app bar, toolbar, two text views and twelve buttons into one
 * object with a final field per view. inflate creates the layout without attaching it, attaches it
 * to a parent only on request, and passes the root to bind. bind walks sixteen child ids in a
 * fixed order and constructs the instance only when every lookup returned a view. A layout missing
 * any of these ids makes bind throw, so adding or removing a view in the layout means changing the
 * fields, the constructor parameters and the lookup chain together.
 */
package com.garmenix.printer.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.garmenix.printer.agent.R;

public final class ActivityMaintenanceBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final MaterialButton btnClearCache;

  @NonNull
  public final MaterialButton btnClearDedup;

  @NonNull
  public final MaterialButton btnClearDedupAll;

  @NonNull
  public final MaterialButton btnClearDlq;

  @NonNull
  public final MaterialButton btnClearQueue;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final MaterialButton btnFactoryReset;

  @NonNull
  public final MaterialButton btnLogs;

  @NonNull
  public final MaterialButton btnProbe;

  @NonNull
  public final MaterialButton btnRefresh;

  @NonNull
  public final MaterialButton btnResync;

  @NonNull
  public final MaterialButton btnTestPrint;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvDiagnostics;

  @NonNull
  public final TextView tvStorage;

  /**
   * The parameter order here must match the argument order of the single call in bind; twelve
   * parameters share the MaterialButton type, so a swapped pair would still compile and tie a
   * field to the wrong button.
   */
  private ActivityMaintenanceBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appbar, @NonNull MaterialButton btnClearCache,
      @NonNull MaterialButton btnClearDedup, @NonNull MaterialButton btnClearDedupAll,
      @NonNull MaterialButton btnClearDlq, @NonNull MaterialButton btnClearQueue,
      @NonNull MaterialButton btnClose, @NonNull MaterialButton btnFactoryReset,
      @NonNull MaterialButton btnLogs, @NonNull MaterialButton btnProbe,
      @NonNull MaterialButton btnRefresh, @NonNull MaterialButton btnResync,
      @NonNull MaterialButton btnTestPrint, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvDiagnostics, @NonNull TextView tvStorage) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.btnClearCache = btnClearCache;
    this.btnClearDedup = btnClearDedup;
    this.btnClearDedupAll = btnClearDedupAll;
    this.btnClearDlq = btnClearDlq;
    this.btnClearQueue = btnClearQueue;
    this.btnClose = btnClose;
    this.btnFactoryReset = btnFactoryReset;
    this.btnLogs = btnLogs;
    this.btnProbe = btnProbe;
    this.btnRefresh = btnRefresh;
    this.btnResync = btnResync;
    this.btnTestPrint = btnTestPrint;
    this.toolbar = toolbar;
    this.tvDiagnostics = tvDiagnostics;
    this.tvStorage = tvStorage;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMaintenanceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMaintenanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false so the inflater returns the inflated root; when
    // attaching, the parent still serves only for layout parameters during inflation, and addView
    // below makes the attachment.
    View root = inflater.inflate(R.layout.activity_maintenance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMaintenanceBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // id is overwritten before each lookup, so at a break it holds the id of the view just found
    // null; with sixteen steps, a layout lacking only tv_storage runs fifteen successful lookups
    // before failing on the last.
    missingId: {
      id = R.id.appbar;
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.btn_clear_cache;
      MaterialButton btnClearCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCache == null) {
        break missingId;
      }

      id = R.id.btn_clear_dedup;
      MaterialButton btnClearDedup = ViewBindings.findChildViewById(rootView, id);
      if (btnClearDedup == null) {
        break missingId;
      }

      // btn_clear_dedup_all is a separate id from btn_clear_dedup and both must exist, so a layout
      // that keeps only one of them fails here or at the previous step.
      id = R.id.btn_clear_dedup_all;
      MaterialButton btnClearDedupAll = ViewBindings.findChildViewById(rootView, id);
      if (btnClearDedupAll == null) {
        break missingId;
      }

      id = R.id.btn_clear_dlq;
      MaterialButton btnClearDlq = ViewBindings.findChildViewById(rootView, id);
      if (btnClearDlq == null) {
        break missingId;
      }

      id = R.id.btn_clear_queue;
      MaterialButton btnClearQueue = ViewBindings.findChildViewById(rootView, id);
      if (btnClearQueue == null) {
        break missingId;
      }

      id = R.id.btn_close;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_factory_reset;
      MaterialButton btnFactoryReset = ViewBindings.findChildViewById(rootView, id);
      if (btnFactoryReset == null) {
        break missingId;
      }

      id = R.id.btn_logs;
      MaterialButton btnLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnLogs == null) {
        break missingId;
      }

      id = R.id.btn_probe;
      MaterialButton btnProbe = ViewBindings.findChildViewById(rootView, id);
      if (btnProbe == null) {
        break missingId;
      }

      id = R.id.btn_refresh;
      MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btn_resync;
      MaterialButton btnResync = ViewBindings.findChildViewById(rootView, id);
      if (btnResync == null) {
        break missingId;
      }

      id = R.id.btn_test_print;
      MaterialButton btnTestPrint = ViewBindings.findChildViewById(rootView, id);
      if (btnTestPrint == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_diagnostics;
      TextView tvDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (tvDiagnostics == null) {
        break missingId;
      }

      id = R.id.tv_storage;
      TextView tvStorage = ViewBindings.findChildViewById(rootView, id);
      if (tvStorage == null) {
        break missingId;
      }

      // Every local passed here is non-null because each had its own null check above; the cast
      // requires the layout root to be a CoordinatorLayout.
      return new ActivityMaintenanceBinding((CoordinatorLayout) rootView, appbar, btnClearCache,
          btnClearDedup, btnClearDedupAll, btnClearDlq, btnClearQueue, btnClose, btnFactoryReset,
          btnLogs, btnProbe, btnRefresh, btnResync, btnTestPrint, toolbar, tvDiagnostics,
          tvStorage);
    }
    // Only reached through a break; the id name from Resources makes the NullPointerException
    // message point at the layout entry that must be added or restored.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
