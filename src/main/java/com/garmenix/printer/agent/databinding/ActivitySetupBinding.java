/*
 * Binds the eleven views of the setup layout to typed final fields, among them text inputs,
 * buttons, a progress bar, a card and a switch. The inflate overloads inflate the layout and pass
 * its root to bind. bind looks up each view in order and throws on the first missing one;
 * otherwise it builds the binding around the ScrollView root.
 */
package com.garmenix.printer.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.garmenix.printer.agent.R;

public final class ActivitySetupBinding implements ViewBinding {
  /**
   * The view passed to bind itself, cast to ScrollView, and returned unchanged by getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnAdvancedToggle;

  @NonNull
  public final MaterialButton btnConnectCode;

  @NonNull
  public final MaterialButton btnScanQr;

  @NonNull
  public final MaterialButton btnTest;

  @NonNull
  public final TextInputEditText etAgentName;

  @NonNull
  public final TextInputEditText etCode;

  @NonNull
  public final TextInputEditText etUrl;

  /**
   * Despite the layout-style name, this is bound as a MaterialCardView; the XML element must be
   * that class or a subclass, or bind throws ClassCastException.
   */
  @NonNull
  public final MaterialCardView layoutAdvanced;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final LinearLayout setupContent;

  @NonNull
  public final SwitchMaterial switchPrinter;

  /**
   * Called only from bind with non-null views. Arguments are positional, and the three
   * TextInputEditTexts sit side by side, so a reordering mistake still compiles.
   */
  private ActivitySetupBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnAdvancedToggle, @NonNull MaterialButton btnConnectCode,
      @NonNull MaterialButton btnScanQr, @NonNull MaterialButton btnTest,
      @NonNull TextInputEditText etAgentName, @NonNull TextInputEditText etCode,
      @NonNull TextInputEditText etUrl, @NonNull MaterialCardView layoutAdvanced,
      @NonNull ProgressBar progress, @NonNull LinearLayout setupContent,
      @NonNull SwitchMaterial switchPrinter) {
    this.rootView = rootView;
    this.btnAdvancedToggle = btnAdvancedToggle;
    this.btnConnectCode = btnConnectCode;
    this.btnScanQr = btnScanQr;
    this.btnTest = btnTest;
    this.etAgentName = etAgentName;
    this.etCode = etCode;
    this.etUrl = etUrl;
    this.layoutAdvanced = layoutAdvanced;
    this.progress = progress;
    this.setupContent = setupContent;
    this.switchPrinter = switchPrinter;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Forcing attachToRoot to false keeps the returned view the layout root; the parent, if given,
    // still supplies layout params.
    View root = inflater.inflate(R.layout.activity_setup, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetupBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by resource name.
    int id;
    // Each null lookup breaks out of this block to the error path, with id naming the lookup that
    // failed; lookups after it are not attempted.
    missingId: {
      id = R.id.btn_advanced_toggle;
      MaterialButton btnAdvancedToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnAdvancedToggle == null) {
        break missingId;
      }

      id = R.id.btn_connect_code;
      MaterialButton btnConnectCode = ViewBindings.findChildViewById(rootView, id);
      if (btnConnectCode == null) {
        break missingId;
      }

      id = R.id.btn_scan_qr;
      MaterialButton btnScanQr = ViewBindings.findChildViewById(rootView, id);
      if (btnScanQr == null) {
        break missingId;
      }

      id = R.id.btn_test;
      MaterialButton btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.et_agent_name;
      TextInputEditText etAgentName = ViewBindings.findChildViewById(rootView, id);
      if (etAgentName == null) {
        break missingId;
      }

      id = R.id.et_code;
      TextInputEditText etCode = ViewBindings.findChildViewById(rootView, id);
      if (etCode == null) {
        break missingId;
      }

      id = R.id.et_url;
      TextInputEditText etUrl = ViewBindings.findChildViewById(rootView, id);
      if (etUrl == null) {
        break missingId;
      }

      id = R.id.layout_advanced;
      MaterialCardView layoutAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (layoutAdvanced == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.setup_content;
      LinearLayout setupContent = ViewBindings.findChildViewById(rootView, id);
      if (setupContent == null) {
        break missingId;
      }

      id = R.id.switch_printer;
      // SwitchMaterial is a different class from the MaterialSwitch used in the settings binding;
      // changing the XML element without this type makes the assignment throw ClassCastException.
      SwitchMaterial switchPrinter = ViewBindings.findChildViewById(rootView, id);
      if (switchPrinter == null) {
        break missingId;
      }

      // Reached only when all eleven lookups found a view; the cast throws ClassCastException if
      // the layout root is not a ScrollView.
      return new ActivitySetupBinding((ScrollView) rootView, btnAdvancedToggle, btnConnectCode,
          btnScanQr, btnTest, etAgentName, etCode, etUrl, layoutAdvanced, progress, setupContent,
          switchPrinter);
    }
    // Produces a name such as package:id/et_code for the first missing view, which becomes the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
