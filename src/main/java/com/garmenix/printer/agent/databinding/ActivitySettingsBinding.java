/*
 * Binds the twenty-seven views of the settings layout to typed final fields, including an app bar,
 * a toolbar, buttons, text inputs, switches, two advanced-section layouts and status text views.
 * Either inflate overload inflates the layout and passes its root to bind. Callers that already
 * have an inflated root can call bind directly. bind looks up each view in a fixed order and
 * constructs the binding only when none is absent; the first absent view stops the search and is
 * reported by resource name. The root must be a CoordinatorLayout, since bind casts it rather than
 * looking it up. Fields are final and set once in the private constructor.
 */
package com.garmenix.printer.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.garmenix.printer.agent.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout appbar;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final MaterialButton btnDiscover;

  @NonNull
  public final MaterialButton btnLogs;

  @NonNull
  public final MaterialButton btnMaintenance;

  @NonNull
  public final MaterialButton btnPrinters;

  @NonNull
  public final MaterialButton btnRepair;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnTest;

  @NonNull
  public final MaterialButton btnUnpair;

  /**
   * The TextInputEditText fields here give direct access to the entered text. Any parsing or
   * validation of those values happens in callers, not in this class.
   */
  @NonNull
  public final TextInputEditText etCentral;

  @NonNull
  public final TextInputEditText etPoll;

  @NonNull
  public final TextInputEditText etRetry;

  @NonNull
  public final TextInputEditText etRetryDelay;

  @NonNull
  public final TextInputEditText etTimeout;

  @NonNull
  public final TextInputEditText etUrl;

  /**
   * Both advanced-section layouts are required; bind fails if either id is absent, even when only
   * one is used.
   */
  @NonNull
  public final LinearLayout llAdvancedContent;

  @NonNull
  public final LinearLayout llAdvancedHeader;

  /**
   * This layout uses MaterialSwitch, a different class from the SwitchMaterial bound in the setup
   * layout; the two are not interchangeable in the field types.
   */
  @NonNull
  public final MaterialSwitch swEnabled;

  @NonNull
  public final MaterialSwitch swPrinter;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvAdvancedChevron;

  @NonNull
  public final TextView tvApproved;

  @NonNull
  public final TextView tvStoreHost;

  @NonNull
  public final TextView tvStoreStatus;

  @NonNull
  public final TextView tvToken;

  @NonNull
  public final TextView tvUuid;

  /**
   * Reachable only from bind. The twenty-eight positional arguments include runs of the same type,
   * such as nine MaterialButtons and six TextInputEditTexts, so a reordering mistake here or at
   * the call site compiles and silently binds the wrong view to a field.
   */
  private ActivitySettingsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout appbar, @NonNull MaterialButton btnClose,
      @NonNull MaterialButton btnDiscover, @NonNull MaterialButton btnLogs,
      @NonNull MaterialButton btnMaintenance, @NonNull MaterialButton btnPrinters,
      @NonNull MaterialButton btnRepair, @NonNull MaterialButton btnSave,
      @NonNull MaterialButton btnTest, @NonNull MaterialButton btnUnpair,
      @NonNull TextInputEditText etCentral, @NonNull TextInputEditText etPoll,
      @NonNull TextInputEditText etRetry, @NonNull TextInputEditText etRetryDelay,
      @NonNull TextInputEditText etTimeout, @NonNull TextInputEditText etUrl,
      @NonNull LinearLayout llAdvancedContent, @NonNull LinearLayout llAdvancedHeader,
      @NonNull MaterialSwitch swEnabled, @NonNull MaterialSwitch swPrinter,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvAdvancedChevron,
      @NonNull TextView tvApproved, @NonNull TextView tvStoreHost, @NonNull TextView tvStoreStatus,
      @NonNull TextView tvToken, @NonNull TextView tvUuid) {
    this.rootView = rootView;
    this.appbar = appbar;
    this.btnClose = btnClose;
    this.btnDiscover = btnDiscover;
    this.btnLogs = btnLogs;
    this.btnMaintenance = btnMaintenance;
    this.btnPrinters = btnPrinters;
    this.btnRepair = btnRepair;
    this.btnSave = btnSave;
    this.btnTest = btnTest;
    this.btnUnpair = btnUnpair;
    this.etCentral = etCentral;
    this.etPoll = etPoll;
    this.etRetry = etRetry;
    this.etRetryDelay = etRetryDelay;
    this.etTimeout = etTimeout;
    this.etUrl = etUrl;
    this.llAdvancedContent = llAdvancedContent;
    this.llAdvancedHeader = llAdvancedHeader;
    this.swEnabled = swEnabled;
    this.swPrinter = swPrinter;
    this.toolbar = toolbar;
    this.tvAdvancedChevron = tvAdvancedChevron;
    this.tvApproved = tvApproved;
    this.tvStoreHost = tvStoreHost;
    this.tvStoreStatus = tvStoreStatus;
    this.tvToken = tvToken;
    this.tvUuid = tvUuid;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so root layout attributes in the XML are not resolved against a
   * container.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is forced false so the returned view is the layout root, not the parent; a
    // non-null parent still supplies layout params for it.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // parent must be non-null when attachToParent is true; otherwise addView throws
    // NullPointerException despite the @Nullable annotation.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by resource name.
    int id;
    // A null from any lookup breaks to the code after this block with id holding that lookup's id.
    // Later lookups are skipped, so if both et_retry and tv_token are missing, only et_retry is
    // reported.
    missingId: {
      id = R.id.appbar;
      // The generic lookup's result is cast to the declared type on assignment; a view of an
      // incompatible class under this id throws ClassCastException rather than yielding null.
      AppBarLayout appbar = ViewBindings.findChildViewById(rootView, id);
      if (appbar == null) {
        break missingId;
      }

      id = R.id.btn_close;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_discover;
      MaterialButton btnDiscover = ViewBindings.findChildViewById(rootView, id);
      if (btnDiscover == null) {
        break missingId;
      }

      id = R.id.btn_logs;
      MaterialButton btnLogs = ViewBindings.findChildViewById(rootView, id);
      if (btnLogs == null) {
        break missingId;
      }

      id = R.id.btn_maintenance;
      MaterialButton btnMaintenance = ViewBindings.findChildViewById(rootView, id);
      if (btnMaintenance == null) {
        break missingId;
      }

      id = R.id.btn_printers;
      MaterialButton btnPrinters = ViewBindings.findChildViewById(rootView, id);
      if (btnPrinters == null) {
        break missingId;
      }

      id = R.id.btn_repair;
      MaterialButton btnRepair = ViewBindings.findChildViewById(rootView, id);
      if (btnRepair == null) {
        break missingId;
      }

      id = R.id.btn_save;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      // R.id.btn_test is also used in the readiness and setup layouts. The search runs only below
      // this root, so it finds this layout's button.
      id = R.id.btn_test;
      MaterialButton btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.btn_unpair;
      MaterialButton btnUnpair = ViewBindings.findChildViewById(rootView, id);
      if (btnUnpair == null) {
        break missingId;
      }

      id = R.id.et_central;
      TextInputEditText etCentral = ViewBindings.findChildViewById(rootView, id);
      if (etCentral == null) {
        break missingId;
      }

      id = R.id.et_poll;
      TextInputEditText etPoll = ViewBindings.findChildViewById(rootView, id);
      if (etPoll == null) {
        break missingId;
      }

      id = R.id.et_retry;
      TextInputEditText etRetry = ViewBindings.findChildViewById(rootView, id);
      if (etRetry == null) {
        break missingId;
      }

      id = R.id.et_retry_delay;
      TextInputEditText etRetryDelay = ViewBindings.findChildViewById(rootView, id);
      if (etRetryDelay == null) {
        break missingId;
      }

      id = R.id.et_timeout;
      TextInputEditText etTimeout = ViewBindings.findChildViewById(rootView, id);
      if (etTimeout == null) {
        break missingId;
      }

      id = R.id.et_url;
      TextInputEditText etUrl = ViewBindings.findChildViewById(rootView, id);
      if (etUrl == null) {
        break missingId;
      }

      id = R.id.ll_advanced_content;
      LinearLayout llAdvancedContent = ViewBindings.findChildViewById(rootView, id);
      if (llAdvancedContent == null) {
        break missingId;
      }

      id = R.id.ll_advanced_header;
      LinearLayout llAdvancedHeader = ViewBindings.findChildViewById(rootView, id);
      if (llAdvancedHeader == null) {
        break missingId;
      }

      id = R.id.sw_enabled;
      MaterialSwitch swEnabled = ViewBindings.findChildViewById(rootView, id);
      if (swEnabled == null) {
        break missingId;
      }

      id = R.id.sw_printer;
      MaterialSwitch swPrinter = ViewBindings.findChildViewById(rootView, id);
      if (swPrinter == null) {
        break missingId;
      }

      // The toolbar is looked up separately from appbar even if it is nested inside it; the search
      // covers all descendants of the root, not only its direct children.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_advanced_chevron;
      TextView tvAdvancedChevron = ViewBindings.findChildViewById(rootView, id);
      if (tvAdvancedChevron == null) {
        break missingId;
      }

      id = R.id.tv_approved;
      TextView tvApproved = ViewBindings.findChildViewById(rootView, id);
      if (tvApproved == null) {
        break missingId;
      }

      id = R.id.tv_store_host;
      TextView tvStoreHost = ViewBindings.findChildViewById(rootView, id);
      if (tvStoreHost == null) {
        break missingId;
      }

      id = R.id.tv_store_status;
      TextView tvStoreStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStoreStatus == null) {
        break missingId;
      }

      id = R.id.tv_token;
      TextView tvToken = ViewBindings.findChildViewById(rootView, id);
      if (tvToken == null) {
        break missingId;
      }

      id = R.id.tv_uuid;
      TextView tvUuid = ViewBindings.findChildViewById(rootView, id);
      if (tvUuid == null) {
        break missingId;
      }

      // Runs only when all twenty-seven lookups succeeded. The root cast throws ClassCastException
      // if the layout's top-level view is not a CoordinatorLayout.
      return new ActivitySettingsBinding((CoordinatorLayout) rootView, appbar, btnClose, btnDiscover,
          btnLogs, btnMaintenance, btnPrinters, btnRepair, btnSave, btnTest, btnUnpair, etCentral,
          etPoll, etRetry, etRetryDelay, etTimeout, etUrl, llAdvancedContent, llAdvancedHeader,
          swEnabled, swPrinter, toolbar, tvAdvancedChevron, tvApproved, tvStoreHost, tvStoreStatus,
          tvToken, tvUuid);
    }
    // The name has the form package:id/entry, so a missing save button yields a message ending in
    // id/btn_save. The local variable shares its name with the block label without conflict.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
