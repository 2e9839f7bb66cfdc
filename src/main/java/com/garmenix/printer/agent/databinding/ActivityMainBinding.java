/*
 * Binds the main screen layout, whose root is a FrameLayout holding a WebView, a
 * SwipeRefreshLayout, two floating action buttons and two text views. Callers get an instance
 * through inflate, which creates the root detached and can add it to a parent, or through bind on
 * a root that is already inflated. Both routes end in the same id-by-id lookup, which either
 * returns an instance with every field non-null or throws before constructing anything.
 */
package com.garmenix.printer.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.garmenix.printer.agent.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The root is typed FrameLayout here, unlike the other screen bindings, and getRoot and the cast
   * in bind both use that type, so changing the layout's root element means changing both.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FloatingActionButton fabReload;

  @NonNull
  public final FloatingActionButton fabSettings;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvEdgeHint;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final WebView webview;

  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull FloatingActionButton fabReload, @NonNull FloatingActionButton fabSettings,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView tvEdgeHint,
      @NonNull TextView tvStatus, @NonNull WebView webview) {
    this.rootView = rootView;
    this.fabReload = fabReload;
    this.fabSettings = fabSettings;
    this.swipeRefresh = swipeRefresh;
    this.tvEdgeHint = tvEdgeHint;
    this.tvStatus = tvStatus;
    this.webview = webview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // attachToParent is checked only here; the inflater call above never attaches, so the root
    // passed to bind is the layout's own top view.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // The six lookups set id in turn and a null at any step breaks to the shared error path, so a
    // missing webview yields a message naming webview even though the five earlier views were
    // found.
    missingId: {
      id = R.id.fab_reload;
      FloatingActionButton fabReload = ViewBindings.findChildViewById(rootView, id);
      if (fabReload == null) {
        break missingId;
      }

      id = R.id.fab_settings;
      FloatingActionButton fabSettings = ViewBindings.findChildViewById(rootView, id);
      if (fabSettings == null) {
        break missingId;
      }

      id = R.id.swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tv_edge_hint;
      TextView tvEdgeHint = ViewBindings.findChildViewById(rootView, id);
      if (tvEdgeHint == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.webview;
      WebView webview = ViewBindings.findChildViewById(rootView, id);
      if (webview == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, fabReload, fabSettings, swipeRefresh,
          tvEdgeHint, tvStatus, webview);
    }
    // getResourceName returns the package:type/entry form of the id, so the message identifies the
    // view by its layout name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
