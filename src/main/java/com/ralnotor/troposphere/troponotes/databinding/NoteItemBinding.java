/*
 * Gives typed access to eight views of the note_item layout: a bullet with its positioner, title
 * and content text, a foreground layout, a delete background with its label, and a divider. It
 * also holds five bindable values: color, title, content and url strings, and a
 * TropoNotesController handler. A concrete subclass implements the abstract setters, and the
 * getters here return the stored values. Static inflate and bind overloads fill in the default
 * binding component and pass R.layout.note_item to ViewDataBinding, which builds that subclass.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.troponotes.TropoNotesController;

public abstract class NoteItemBinding extends ViewDataBinding {
  @NonNull
  public final ImageView bullet;

  @NonNull
  public final TextView bulletPositioner;

  @NonNull
  public final TextView contentView;

  @NonNull
  public final View deleteBackground;

  @NonNull
  public final TextView deleteLabel;

  @NonNull
  public final View divider2;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final ConstraintLayout viewForeground;

  /**
   * Each of the five bindable fields holds the last value given to its setter; the matching getter
   * returns it, or null before the first call.
   */
  @Bindable
  protected String mColor;

  @Bindable
  protected String mTitle;

  @Bindable
  protected String mContent;

  @Bindable
  protected String mUrl;

  @Bindable
  protected TropoNotesController mHandler;

  /**
   * Parameter order is fixed: the subclass reads each view from its slot and must pass it in
   * exactly this position.
   */
  protected NoteItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView bullet, TextView bulletPositioner, TextView contentView, View deleteBackground,
      TextView deleteLabel, View divider2, TextView titleView, ConstraintLayout viewForeground) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bullet = bullet;
    this.bulletPositioner = bulletPositioner;
    this.contentView = contentView;
    this.deleteBackground = deleteBackground;
    this.deleteLabel = deleteLabel;
    this.divider2 = divider2;
    this.titleView = titleView;
    this.viewForeground = viewForeground;
  }

  /**
   * Implemented by the concrete subclass, which stores the value in mColor; the same pattern holds
   * for the title, content, url and handler setters.
   */
  public abstract void setColor(@Nullable String color);

  @Nullable
  public String getColor() {
    return mColor;
  }

  public abstract void setTitle(@Nullable String title);

  @Nullable
  public String getTitle() {
    return mTitle;
  }

  public abstract void setContent(@Nullable String content);

  @Nullable
  public String getContent() {
    return mContent;
  }

  public abstract void setUrl(@Nullable String url);

  @Nullable
  public String getUrl() {
    return mUrl;
  }

  public abstract void setHandler(@Nullable TropoNotesController handler);

  @Nullable
  public TropoNotesController getHandler() {
    return mHandler;
  }

  @NonNull
  public static NoteItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static NoteItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root and attachToRoot keep their LayoutInflater meaning; with a root and false, the root
    // only supplies layout parameters, as a list item usually needs.
    return ViewDataBinding.<NoteItemBinding>inflateInternal(inflater, R.layout.note_item, root, attachToRoot, component);
  }

  @NonNull
  public static NoteItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static NoteItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent given, the returned tree is detached and gets no layout parameters from a
    // container.
    return ViewDataBinding.<NoteItemBinding>inflateInternal(inflater, R.layout.note_item, null, false, component);
  }

  @NonNull
  public static NoteItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static NoteItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id picks which binding class is built, so the cast holds only for a view inflated
    // from note_item.
    return (NoteItemBinding)bind(component, view, R.layout.note_item);
  }
}
