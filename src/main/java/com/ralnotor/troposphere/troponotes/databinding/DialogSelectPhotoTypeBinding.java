/*
 * Gives typed access to seven views of dialog_select_photo_type, which are the take-photo and
 * choose-image buttons with their icons and labels plus a heading text view, and to one bindable
 * PhotoHandler. Static inflate overloads and bind fill in the default binding component and pass
 * R.layout.dialog_select_photo_type to ViewDataBinding, which builds the concrete subclass. That
 * subclass implements setHandler, which stores the handler and schedules a rebind that attaches
 * the two buttons' click listeners to it.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.troponotes.photo.PhotoHandler;

public abstract class DialogSelectPhotoTypeBinding extends ViewDataBinding {
  @NonNull
  public final Button chooseImage;

  @NonNull
  public final ImageView chooseImageIcon;

  @NonNull
  public final TextView chooseImageLabel;

  @NonNull
  public final Button takePhoto;

  @NonNull
  public final ImageView takePhotoIcon;

  @NonNull
  public final TextView takePhotoLabel;

  @NonNull
  public final TextView textView;

  /**
   * Null until setHandler runs; getHandler returns whatever was last set, null included.
   */
  @Bindable
  protected PhotoHandler mHandler;

  /**
   * Parameter order is fixed: the subclass reads each view from its own slot and must pass it in
   * exactly this position.
   */
  protected DialogSelectPhotoTypeBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button chooseImage, ImageView chooseImageIcon, TextView chooseImageLabel,
      Button takePhoto, ImageView takePhotoIcon, TextView takePhotoLabel, TextView textView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.chooseImage = chooseImage;
    this.chooseImageIcon = chooseImageIcon;
    this.chooseImageLabel = chooseImageLabel;
    this.takePhoto = takePhoto;
    this.takePhotoIcon = takePhotoIcon;
    this.takePhotoLabel = takePhotoLabel;
    this.textView = textView;
  }

  /**
   * Implementations store the handler in mHandler and request a rebind.
   */
  public abstract void setHandler(@Nullable PhotoHandler handler);

  @Nullable
  public PhotoHandler getHandler() {
    return mHandler;
  }

  @NonNull
  public static DialogSelectPhotoTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogSelectPhotoTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root and attachToRoot keep their LayoutInflater meaning; with a root and false, the root
    // only lends layout parameters.
    return ViewDataBinding.<DialogSelectPhotoTypeBinding>inflateInternal(inflater, R.layout.dialog_select_photo_type, root, attachToRoot, component);
  }

  @NonNull
  public static DialogSelectPhotoTypeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogSelectPhotoTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent given, the returned tree is detached.
    return ViewDataBinding.<DialogSelectPhotoTypeBinding>inflateInternal(inflater, R.layout.dialog_select_photo_type, null, false, component);
  }

  @NonNull
  public static DialogSelectPhotoTypeBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogSelectPhotoTypeBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only for a view inflated from dialog_select_photo_type.
    return (DialogSelectPhotoTypeBinding)bind(component, view, R.layout.dialog_select_photo_type);
  }
}
