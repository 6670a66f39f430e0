/*
 * Declares the binding for the note editing screen. It exposes each view of
 * R.layout.notes_edit_view as a public final field and holds four bindable variables (controller,
 * view, note, keyboard state) whose setters a subclass supplies. Static inflate and bind factories
 * create instances; the variants without a component pass DataBindingUtil's default component, and
 * all of them go through ViewDataBinding with this layout id. The included color chooser layout is
 * held as a nested binding and linked to this one in the constructor.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.NotesView;
import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.troponotes.TropoNotesController;
import com.ralnotor.troposphere.troponotes.ui.NoteEditLayout;
import com.ralnotor.troposphere.troponotes.ui.NoteEditText;
import com.ralnotor.troposphere.troponotes.ui.NoteScrollView;

import org.jsonmap.JSONObject;

public abstract class NotesEditViewBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton addPhoto;

  @NonNull
  public final ImageView arrow;

  @NonNull
  public final View bg;

  @NonNull
  public final ImageView bullet;

  /**
   * Holds the binding of the included color chooser layout rather than a plain view; the chooser's
   * own views are reached through this object.
   */
  @NonNull
  public final ColorChooserBinding colorChooserLayout;

  @NonNull
  public final View divider;

  @NonNull
  public final NoteEditText editText;

  @NonNull
  public final View gestureHandler;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final Guideline guideline2;

  @NonNull
  public final ImageButton keyboard;

  @NonNull
  public final NoteScrollView noteBackground;

  @NonNull
  public final NoteEditLayout noteEditLayout;

  @NonNull
  public final View overlay;

  @NonNull
  public final ImageButton selectColor;

  @NonNull
  public final ImageButton share;

  @NonNull
  public final TextView textShort;

  @NonNull
  public final TextView title;

  /**
   * The getters below read these fields, and only the abstract setters, once implemented, write
   * them.
   */
  @Bindable
  protected TropoNotesController mController;

  @Bindable
  protected NotesView mView;

  @Bindable
  protected JSONObject mNote;

  /**
   * Held as an ObservableBoolean, a holder whose value can change after this variable has been
   * set.
   */
  @Bindable
  protected ObservableBoolean mHasKeyboard;

  protected NotesEditViewBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton addPhoto, ImageView arrow, View bg, ImageView bullet,
      ColorChooserBinding colorChooserLayout, View divider, NoteEditText editText,
      View gestureHandler, Guideline guideline, Guideline guideline2, ImageButton keyboard,
      NoteScrollView noteBackground, NoteEditLayout noteEditLayout, View overlay,
      ImageButton selectColor, ImageButton share, TextView textShort, TextView title) {
    // _localFieldCount sizes the table of observed fields that the base class keeps for this
    // binding.
    super(_bindingComponent, _root, _localFieldCount);
    this.addPhoto = addPhoto;
    this.arrow = arrow;
    this.bg = bg;
    this.bullet = bullet;
    this.colorChooserLayout = colorChooserLayout;
    // Links the included binding to this one, so rebind requests from the color chooser are routed
    // through this binding.
    setContainedBinding(this.colorChooserLayout);
    this.divider = divider;
    this.editText = editText;
    this.gestureHandler = gestureHandler;
    this.guideline = guideline;
    this.guideline2 = guideline2;
    this.keyboard = keyboard;
    this.noteBackground = noteBackground;
    this.noteEditLayout = noteEditLayout;
    this.overlay = overlay;
    this.selectColor = selectColor;
    this.share = share;
    this.textShort = textShort;
    this.title = title;
  }

  public abstract void setController(@Nullable TropoNotesController controller);

  @Nullable
  public TropoNotesController getController() {
    return mController;
  }

  public abstract void setView(@Nullable NotesView view);

  @Nullable
  public NotesView getView() {
    return mView;
  }

  public abstract void setNote(@Nullable JSONObject note);

  @Nullable
  public JSONObject getNote() {
    return mNote;
  }

  public abstract void setHasKeyboard(@Nullable ObservableBoolean hasKeyboard);

  @Nullable
  public ObservableBoolean getHasKeyboard() {
    return mHasKeyboard;
  }

  @NonNull
  public static NotesEditViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes the default DataBindingComponent, which stays null unless one was set through
    // DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static NotesEditViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root supplies the layout parameters, and attachToRoot decides whether the inflated view is
    // added to root.
    return ViewDataBinding.<NotesEditViewBinding>inflateInternal(inflater, R.layout.notes_edit_view, root, attachToRoot, component);
  }

  @NonNull
  public static NotesEditViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static NotesEditViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the layout comes out detached and without parent layout
    // parameters.
    return ViewDataBinding.<NotesEditViewBinding>inflateInternal(inflater, R.layout.notes_edit_view, null, false, component);
  }

  public static NotesEditViewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static NotesEditViewBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds an already inflated view of this layout. The cast relies on the view having been
    // inflated from R.layout.notes_edit_view.
    return (NotesEditViewBinding)bind(component, view, R.layout.notes_edit_view);
  }
}
