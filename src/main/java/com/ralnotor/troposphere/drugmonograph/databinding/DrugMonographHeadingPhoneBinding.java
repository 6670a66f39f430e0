/*
 * Declares the phone heading binding: six view fields, the bindable data and controller fields,
 * abstract setters that the Impl implements, plain getters, and static inflate/bind factories.
 * Each non-deprecated factory passes the default component to its deprecated twin. The twin
 * inflates or binds with R.layout.drug_monograph_heading_phone and casts the result to this type.
 */
package com.ralnotor.troposphere.drugmonograph.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * Binding for R.layout.drug_monograph_heading_phone: a heading row bound to its JSON (data) and the
 * controller its clicks go to. DrugMonographHeadingPhoneBindingImpl does the binding.
 */
public abstract class DrugMonographHeadingPhoneBinding extends ViewDataBinding {
  @NonNull
  public final TextView description;

  @NonNull
  public final View divider;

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
  protected DrugMonographController mController;

  protected DrugMonographHeadingPhoneBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView description, View divider, LinearLayout header, ImageView interactions, TextView name,
      TextView right) {
    super(_bindingComponent, _root, _localFieldCount);
    this.description = description;
    this.divider = divider;
    this.header = header;
    this.interactions = interactions;
    this.name = name;
    this.right = right;
  }

  /**
   * Abstract so the Impl can record the change and request a rebind; getData only reads back the
   * stored field.
   */
  public abstract void setData(@Nullable JSONObject data);

  @Nullable
  public JSONObject getData() {
    return mData;
  }

  /**
   * Same pattern as setData; this variable is the click target of the row.
   */
  public abstract void setController(@Nullable DrugMonographController controller);

  @Nullable
  public DrugMonographController getController() {
    return mController;
  }

  @NonNull
  public static DrugMonographHeadingPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DrugMonographHeadingPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and hands its root to the mappers, which check the tag
    // and build the Impl.
    return ViewDataBinding.<DrugMonographHeadingPhoneBinding>inflateInternal(inflater, R.layout.drug_monograph_heading_phone, root, attachToRoot, component);
  }

  @NonNull
  public static DrugMonographHeadingPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DrugMonographHeadingPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<DrugMonographHeadingPhoneBinding>inflateInternal(inflater, R.layout.drug_monograph_heading_phone, null, false, component);
  }

  @NonNull
  public static DrugMonographHeadingPhoneBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DrugMonographHeadingPhoneBinding bind(@NonNull View view, @Nullable Object component) {
    // Throws from the mapper when the view's tag is not this layout's.
    return (DrugMonographHeadingPhoneBinding)bind(component, view, R.layout.drug_monograph_heading_phone);
  }
}
