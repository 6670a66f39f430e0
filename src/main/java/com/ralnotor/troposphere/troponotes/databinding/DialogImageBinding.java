/*
 * Gives typed access to three views of the dialog_image layout: a background view, a close button
 * and a TouchImageView; it declares no bindable variables. Static inflate and bind overloads fill
 * in the default binding component and pass R.layout.dialog_image to ViewDataBinding, which
 * returns the concrete subclass for that layout.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.views.TouchImageView;

public abstract class DialogImageBinding extends ViewDataBinding {
  @NonNull
  public final View background;

  @NonNull
  public final AppCompatImageButton close;

  @NonNull
  public final TouchImageView image;

  /**
   * The three views are assigned once here and never change; the subclass passes them in this
   * parameter order.
   */
  protected DialogImageBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View background, AppCompatImageButton close, TouchImageView image) {
    super(_bindingComponent, _root, _localFieldCount);
    this.background = background;
    this.close = close;
    this.image = image;
  }

  @NonNull
  public static DialogImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root and attachToRoot keep their LayoutInflater meaning; with a root and false, the root
    // only supplies layout parameters.
    return ViewDataBinding.<DialogImageBinding>inflateInternal(inflater, R.layout.dialog_image, root, attachToRoot, component);
  }

  @NonNull
  public static DialogImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent given, the returned tree is detached.
    return ViewDataBinding.<DialogImageBinding>inflateInternal(inflater, R.layout.dialog_image, null, false, component);
  }

  @NonNull
  public static DialogImageBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogImageBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only for a view inflated from dialog_image, because the layout id picks the
    // binding class.
    return (DialogImageBinding)bind(component, view, R.layout.dialog_image);
  }
}
