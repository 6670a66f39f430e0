/*
 * Declares the tablet heading binding: seven view fields, including the extra drugInfo container,
 * plus bindable data and handler fields with abstract setters and plain getters, and static
 * inflate/bind factories. Unlike the phone binding, the controller variable is named handler here,
 * although it has the same DrugMonographController type. Non-deprecated factories pass the default
 * component to deprecated twins, which inflate or bind with R.layout.drug_monograph_heading_tablet
 * and cast.
 */
package com.ralnotor.troposphere.drugmonograph.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.drugmonograph.DrugMonographController;
import com.ralnotor.troposphere.drugmonograph.R;

import org.jsonmap.JSONObject;

/**
 * Binding for R.layout.drug_monograph_heading_tablet: a heading row bound to its JSON (data) and the
 * controller its clicks go to (handler). DrugMonographHeadingTabletBindingImpl does the binding.
 */
public abstract class DrugMonographHeadingTabletBinding extends ViewDataBinding {
  @NonNull
  public final TextView description;

  @NonNull
  public final View divider;

  /**
   * Tablet-only container with no counterpart in the phone binding.
   */
  @NonNull
  public final RelativeLayout drugInfo;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final ImageView interactions;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView right;

  @Bindable
  protected JSONObject mData;

  @Bindable
  protected DrugMonographController mHandler;

  protected DrugMonographHeadingTabletBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView description, View divider, RelativeLayout drugInfo, LinearLayout header,
      ImageView interactions, TextView name, TextView right) {
    super(_bindingComponent, _root, _localFieldCount);
    this.description = description;
    this.divider = divider;
    this.drugInfo = drugInfo;
    this.header = header;
    this.interactions = interactions;
    this.name = name;
    this.right = right;
  }

  public abstract void setData(@Nullable JSONObject data);

  @Nullable
  public JSONObject getData() {
    return mData;
  }

  /**
   * Abstract so the Impl can record the change and request a rebind; getHandler only reads back
   * the stored field.
   */
  public abstract void setHandler(@Nullable DrugMonographController handler);

  @Nullable
  public DrugMonographController getHandler() {
    return mHandler;
  }

  @NonNull
  public static DrugMonographHeadingTabletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DrugMonographHeadingTabletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates this layout and passes its root to the mappers, which check the tag
    // and create the Impl.
    return ViewDataBinding.<DrugMonographHeadingTabletBinding>inflateInternal(inflater, R.layout.drug_monograph_heading_tablet, root, attachToRoot, component);
  }

  @NonNull
  public static DrugMonographHeadingTabletBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DrugMonographHeadingTabletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<DrugMonographHeadingTabletBinding>inflateInternal(inflater, R.layout.drug_monograph_heading_tablet, null, false, component);
  }

  @NonNull
  public static DrugMonographHeadingTabletBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DrugMonographHeadingTabletBinding bind(@NonNull View view, @Nullable Object component) {
    // Throws from the mapper when the view's tag is not this layout's.
    return (DrugMonographHeadingTabletBinding)bind(component, view, R.layout.drug_monograph_heading_tablet);
  }
}
