/*
 * Binds the views of the readiness layout to typed final fields so callers reach them without
 * their own id lookups. Callers get an instance from either inflate overload, which inflates the
 * layout and hands its root to bind, or call bind directly on a root they already hold. bind looks
 * up thirteen child views in a fixed order. The object is built only when every lookup succeeds;
 * otherwise the first absent view is reported by resource name. Once built, the fields are never
 * reassigned.
 */
package com.garmenix.printer.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.garmenix.printer.agent.R;

public final class ActivityReadinessBinding implements ViewBinding {
  /**
   * This is the very view passed to bind, cast to ScrollView rather than looked up, and exposed
   * through getRoot with its concrete type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnPrimary;

  @NonNull
  public final MaterialButton btnSecondary;

  @NonNull
  public final MaterialButton btnTest;

  @NonNull
  public final LinearLayout layoutPrinter;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView tvConfig;

  @NonNull
  public final TextView tvConnected;

  @NonNull
  public final TextView tvPrinter;

  @NonNull
  public final TextView tvPrinterDetail;

  @NonNull
  public final TextView tvPrinterName;

  @NonNull
  public final TextView tvStep;

  @NonNull
  public final TextView tvSubtitle;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so instances come only from bind after all lookups succeeded. Arguments are
   * positional and several share a type, so swapping two TextView arguments here or in bind would
   * still compile.
   */
  private ActivityReadinessBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnPrimary,
      @NonNull MaterialButton btnSecondary, @NonNull MaterialButton btnTest,
      @NonNull LinearLayout layoutPrinter, @NonNull ProgressBar progress,
      @NonNull TextView tvConfig, @NonNull TextView tvConnected, @NonNull TextView tvPrinter,
      @NonNull TextView tvPrinterDetail, @NonNull TextView tvPrinterName, @NonNull TextView tvStep,
      @NonNull TextView tvSubtitle, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnPrimary = btnPrimary;
    this.btnSecondary = btnSecondary;
    this.btnTest = btnTest;
    this.layoutPrinter = layoutPrinter;
    this.progress = progress;
    this.tvConfig = tvConfig;
    this.tvConnected = tvConnected;
    this.tvPrinter = tvPrinter;
    this.tvPrinterDetail = tvPrinterDetail;
    this.tvPrinterName = tvPrinterName;
    this.tvStep = tvStep;
    this.tvSubtitle = tvSubtitle;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * With no parent, the layout's root layout attributes have nothing to resolve against; use the
   * three-argument form when a container is known.
   */
  @NonNull
  public static ActivityReadinessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReadinessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is forced to false so the inflater returns the layout root itself rather than
    // the parent, while a non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.activity_readiness, parent, false);
    // When attachToParent is true, parent must be non-null despite @Nullable, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReadinessBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by resource name.
    int id;
    // Any failed lookup breaks out of this labeled block, skipping the return and falling to the
    // error path with id still set. Because lookups run in order, only the first absent view is
    // named: if tv_config and tv_step are both missing, the message names tv_config.
    missingId: {
      id = R.id.btn_primary;
      // findChildViewById is generic, so the declared type is enforced by an implicit cast at
      // assignment; a view of an incompatible class under this id throws ClassCastException
      // instead of returning null.
      MaterialButton btnPrimary = ViewBindings.findChildViewById(rootView, id);
      if (btnPrimary == null) {
        break missingId;
      }

      id = R.id.btn_secondary;
      MaterialButton btnSecondary = ViewBindings.findChildViewById(rootView, id);
      if (btnSecondary == null) {
        break missingId;
      }

      id = R.id.btn_test;
      MaterialButton btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.layout_printer;
      LinearLayout layoutPrinter = ViewBindings.findChildViewById(rootView, id);
      if (layoutPrinter == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.tv_config;
      TextView tvConfig = ViewBindings.findChildViewById(rootView, id);
      if (tvConfig == null) {
        break missingId;
      }

      id = R.id.tv_connected;
      TextView tvConnected = ViewBindings.findChildViewById(rootView, id);
      if (tvConnected == null) {
        break missingId;
      }

      id = R.id.tv_printer;
      TextView tvPrinter = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinter == null) {
        break missingId;
      }

      id = R.id.tv_printer_detail;
      TextView tvPrinterDetail = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterDetail == null) {
        break missingId;
      }

      id = R.id.tv_printer_name;
      TextView tvPrinterName = ViewBindings.findChildViewById(rootView, id);
      if (tvPrinterName == null) {
        break missingId;
      }

      id = R.id.tv_step;
      TextView tvStep = ViewBindings.findChildViewById(rootView, id);
      if (tvStep == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // Reached only after all thirteen lookups returned non-null. The cast throws
      // ClassCastException if the root is not a ScrollView.
      return new ActivityReadinessBinding((ScrollView) rootView, btnPrimary, btnSecondary, btnTest,
          layoutPrinter, progress, tvConfig, tvConnected, tvPrinter, tvPrinterDetail,
          tvPrinterName, tvStep, tvSubtitle, tvTitle);
    }
    // getResourceName yields the form package:id/entry, so a missing title gives a message ending
    // in id/tv_title. The local missingId and the label of the same name live in separate
    // namespaces and do not clash.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
