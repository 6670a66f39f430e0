/*
 * Declares the binding surface for the tropo_notes layout. It holds public final references to the
 * layout's views, a bindable controller variable, and static factories. Every inflate overload
 * ends in inflateInternal with R.layout.tropo_notes, and the bind overloads attach to a view that
 * is already inflated. The forms without a component fall back to DataBindingUtil's default
 * component. Subclasses must implement setController, which stores the value that getController
 * later returns.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.troponotes.TropoNotesController;

public abstract class TropoNotesBinding extends ViewDataBinding {
  @NonNull
  public final View divider;

  @NonNull
  public final Guideline guideline3;

  @NonNull
  public final Guideline guideline4;

  @NonNull
  public final RecyclerView notes;

  @NonNull
  public final AppCompatSpinner options;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView4;

  /**
   * Holds whatever a subclass's setController last stored, and stays null until then, so
   * getController may return null.
   */
  @Bindable
  protected TropoNotesController mController;

  /**
   * The views arrive already located in the inflated hierarchy. _localFieldCount goes to the base
   * class, which uses it to size its table of observed local fields.
   */
  protected TropoNotesBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View divider, Guideline guideline3, Guideline guideline4, RecyclerView notes,
      AppCompatSpinner options, TextView textView3, TextView textView4) {
    super(_bindingComponent, _root, _localFieldCount);
    this.divider = divider;
    this.guideline3 = guideline3;
    this.guideline4 = guideline4;
    this.notes = notes;
    this.options = options;
    this.textView3 = textView3;
    this.textView4 = textView4;
  }

  public abstract void setController(@Nullable TropoNotesController controller);

  @Nullable
  public TropoNotesController getController() {
    return mController;
  }

  @NonNull
  public static TropoNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default binding component, so callers need not supply one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TropoNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<TropoNotesBinding>inflateInternal(inflater, R.layout.tropo_notes, root, attachToRoot, component);
  }

  @NonNull
  public static TropoNotesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TropoNotesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so no container layout params are applied and the caller must
    // attach the returned root itself.
    return ViewDataBinding.<TropoNotesBinding>inflateInternal(inflater, R.layout.tropo_notes, null, false, component);
  }

  @NonNull
  public static TropoNotesBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static TropoNotesBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only when view is the root of an inflated tropo_notes layout, because the
    // base bind picks the binding class by that layout id.
    return (TropoNotesBinding)bind(component, view, R.layout.tropo_notes);
  }
}
