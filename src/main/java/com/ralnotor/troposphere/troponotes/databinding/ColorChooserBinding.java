/*
 * Holds typed references to the six ImageView swatches of the color_chooser layout and one
 * bindable NotesView, and offers static factories that inflate that layout or bind an existing
 * view tree to it. Each factory without a component argument passes
 * DataBindingUtil.getDefaultComponent() to its deprecated twin, and that twin hands
 * R.layout.color_chooser to ViewDataBinding, which builds the concrete subclass. The subclass
 * implements setView, which stores the view in mView and schedules a rebind.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.NotesView;
import com.ralnotor.troposphere.troponotes.R;

public abstract class ColorChooserBinding extends ViewDataBinding {
  @NonNull
  public final ImageView c1;

  @NonNull
  public final ImageView c2;

  @NonNull
  public final ImageView c3;

  @NonNull
  public final ImageView c4;

  @NonNull
  public final ImageView c5;

  @NonNull
  public final ImageView c6;

  /**
   * Written only through a setView implementation; getView returns the last value set, or null
   * before the first call.
   */
  @Bindable
  protected NotesView mView;

  /**
   * _localFieldCount tells the base class how many observable fields this binding may watch; the
   * six swatches arrive already resolved from the inflated layout.
   */
  protected ColorChooserBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView c1, ImageView c2, ImageView c3, ImageView c4, ImageView c5, ImageView c6) {
    super(_bindingComponent, _root, _localFieldCount);
    this.c1 = c1;
    this.c2 = c2;
    this.c3 = c3;
    this.c4 = c4;
    this.c5 = c5;
    this.c6 = c6;
  }

  public abstract void setView(@Nullable NotesView view);

  @Nullable
  public NotesView getView() {
    return mView;
  }

  @NonNull
  public static ColorChooserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ColorChooserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root and attachToRoot keep their LayoutInflater meaning: with a root and false, the root
    // only supplies layout parameters and the new tree stays detached.
    return ViewDataBinding.<ColorChooserBinding>inflateInternal(inflater, R.layout.color_chooser, root, attachToRoot, component);
  }

  @NonNull
  public static ColorChooserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ColorChooserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent given, the returned tree is detached and gets no layout parameters from a
    // container.
    return ViewDataBinding.<ColorChooserBinding>inflateInternal(inflater, R.layout.color_chooser, null, false, component);
  }

  @NonNull
  public static ColorChooserBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ColorChooserBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id decides which binding class is built, so the cast holds only for a view
    // inflated from color_chooser.
    return (ColorChooserBinding)bind(component, view, R.layout.color_chooser);
  }
}
