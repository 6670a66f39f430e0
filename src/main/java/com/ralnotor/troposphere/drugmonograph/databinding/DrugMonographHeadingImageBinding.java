/*
 * Declares the binding for the heading image layout: one ImageView field and static factories that
 * either inflate the layout or bind an already-inflated view. The non-deprecated overloads pass
 * the default component to their deprecated twins. Those twins call ViewDataBinding's
 * inflateInternal or bind with this layout's id, and the result is cast to this type.
 */
package com.ralnotor.troposphere.drugmonograph.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.drugmonograph.R;

/**
 * Binding for R.layout.drug_monograph_heading_image: the image heading a monograph, shown from the
 * controller's "heading_image" download. DrugMonographHeadingImageBindingImpl does the binding.
 */
public abstract class DrugMonographHeadingImageBinding extends ViewDataBinding {
  @NonNull
  public final ImageView image;

  protected DrugMonographHeadingImageBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView image) {
    super(_bindingComponent, _root, _localFieldCount);
    this.image = image;
  }

  @NonNull
  public static DrugMonographHeadingImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot false, root only supplies layout params and the returned view stays
    // detached.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DrugMonographHeadingImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<DrugMonographHeadingImageBinding>inflateInternal(inflater, R.layout.drug_monograph_heading_image, root, attachToRoot, component);
  }

  @NonNull
  public static DrugMonographHeadingImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DrugMonographHeadingImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the inflated root gets no layout params from one.
    return ViewDataBinding.<DrugMonographHeadingImageBinding>inflateInternal(inflater, R.layout.drug_monograph_heading_image, null, false, component);
  }

  @NonNull
  public static DrugMonographHeadingImageBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DrugMonographHeadingImageBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only if the view carries this layout's tag; otherwise the mapper throws
    // before any cast happens.
    return (DrugMonographHeadingImageBinding)bind(component, view, R.layout.drug_monograph_heading_image);
  }
}
