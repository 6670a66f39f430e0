/*
 * Binds the note edit screen's views to a NotesView, a TropoNotesController and an
 * ObservableBoolean keyboard flag. Setters and observable-change callbacks only set bits in
 * mDirtyFlags and request a rebind. executeBindings then copies and clears those bits, recomputes
 * only the values whose bits are set, pushes them into the widgets, and finally runs the included
 * color chooser binding. Each observable is subscribed under a local field id from 0 to 6, and its
 * dirty bit is 1 << id. The nested listener stubs wrap NotesView or controller methods; one stub
 * of each kind is cached and reused across rebinds.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.BR;
import com.ralnotor.troposphere.troponotes.R;

/**
 * Concrete binding for the note edit layout; the superclass holds the view references and the
 * mHasKeyboard, mView, mNote and mController fields that this class reads and writes.
 */
public class NotesEditViewBindingImpl extends NotesEditViewBinding  {

    /**
     * Describes one include: the color_chooser layout, whose binding goes into slot 10 of the
     * 18-slot bindings array.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps view ids to bindings-array slots 11 to 17 for views that are found by id and have no
     * binding expressions; slots 0 to 9 hold tagged views.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The 18 is the size of the bindings array that mapBindings fills; it must match the count
        // passed in the public constructor.
        sIncludes = new ViewDataBinding.IncludedLayouts(18);
        sIncludes.setIncludes(0, 
            new String[] {"color_chooser"},
            new int[] {10},
            new int[] {com.ralnotor.troposphere.troponotes.R.layout.color_chooser});
        // The slot numbers here must match the indexes the private constructor casts from, for
        // example R.id.arrow to slot 12, which is passed as the ImageView arrow.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.ralnotor.troposphere.troponotes.R.id.bg, 11);
        sViewsWithIds.put(com.ralnotor.troposphere.troponotes.R.id.arrow, 12);
        sViewsWithIds.put(com.ralnotor.troposphere.troponotes.R.id.guideline, 13);
        sViewsWithIds.put(com.ralnotor.troposphere.troponotes.R.id.noteBackground, 14);
        sViewsWithIds.put(com.ralnotor.troposphere.troponotes.R.id.guideline2, 15);
        sViewsWithIds.put(com.ralnotor.troposphere.troponotes.R.id.share, 16);
        sViewsWithIds.put(com.ralnotor.troposphere.troponotes.R.id.gestureHandler, 17);
    }
    // variables
    private OnClickListenerImpl mViewShowColorChooserAndroidViewViewOnClickListener;
    /**
     * Cached listener stubs; each is created on first use in executeBindings and then only
     * re-pointed through setValue.
     */
    private OnTextChangedImpl mViewOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged;
    private OnClickListenerImpl1 mViewCloseColorChooserAndroidViewViewOnClickListener;
    private OnViewDetachedFromWindowImpl mControllerCloseEditViewAndroidxDatabindingAdaptersViewBindingAdapterOnViewDetachedFromWindow;
    private OnClickListenerImpl3 mViewToggleKeyboardAndroidViewViewOnClickListener;
    private OnClickListenerImpl2 mViewAddPhotoAndroidViewViewOnClickListener;
    /**
     * Starts with every bit set; the constructor's invalidateAll then replaces this with the
     * full-rebind bit 0x400.
     */
    private long mDirtyFlags = -1L;

    public NotesEditViewBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree once and fills an 18-element array using the tags,
        // the include table and the id table above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    private NotesEditViewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 7 is the number of local observable fields, ids 0 to 6, which matches the cases
        // handled in onFieldChange.
        super(bindingComponent, root, 7
            , (android.widget.ImageButton) bindings[6]
            , (android.widget.ImageView) bindings[12]
            , (android.view.View) bindings[11]
            , (android.widget.ImageView) bindings[2]
            , (com.ralnotor.troposphere.troponotes.databinding.ColorChooserBinding) bindings[10]
            , (android.view.View) bindings[5]
            , (com.ralnotor.troposphere.troponotes.ui.NoteEditText) bindings[4]
            , (android.view.View) bindings[17]
            , (androidx.constraintlayout.widget.Guideline) bindings[13]
            , (androidx.constraintlayout.widget.Guideline) bindings[15]
            , (android.widget.ImageButton) bindings[8]
            , (com.ralnotor.troposphere.troponotes.ui.NoteScrollView) bindings[14]
            , (com.ralnotor.troposphere.troponotes.ui.NoteEditLayout) bindings[0]
            , (android.view.View) bindings[9]
            , (android.widget.ImageButton) bindings[7]
            , (android.widget.ImageButton) bindings[16]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[3]
            );
        // Clears the tags that mapBindings used to locate these views by index.
        this.addPhoto.setTag(null);
        this.bullet.setTag(null);
        this.divider.setTag(null);
        this.editText.setTag(null);
        this.keyboard.setTag(null);
        this.noteEditLayout.setTag(null);
        this.overlay.setTag(null);
        this.selectColor.setTag(null);
        this.textShort.setTag(null);
        this.title.setTag(null);
        // Stores this binding on the root view so it can be looked up from that view.
        setRootTag(root);
        // Schedules the first full bind; without it no widget would get a value until some
        // variable changed.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x400 is included in every mask tested in executeBindings, so this one bit
                // forces each section to recompute.
                mDirtyFlags = 0x400L;
        }
        // The included chooser keeps its own dirty state, so it has to be invalidated separately.
        colorChooserLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Reports pending work when this binding has any dirty bit or the included chooser still
        // has bindings to run.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (colorChooserLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.hasKeyboard == variableId) {
            setHasKeyboard((androidx.databinding.ObservableBoolean) variable);
        }
        else if (BR.view == variableId) {
            setView((com.ralnotor.troposphere.troponotes.NotesView) variable);
        }
        else if (BR.note == variableId) {
            setNote((org.jsonmap.JSONObject) variable);
        }
        else if (BR.controller == variableId) {
            setController((com.ralnotor.troposphere.troponotes.TropoNotesController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setHasKeyboard(@Nullable androidx.databinding.ObservableBoolean HasKeyboard) {
        // Subscribes to the new ObservableBoolean as local field 1, dropping any earlier one, so
        // later set() calls reach onChangeHasKeyboard and set bit 0x2.
        updateRegistration(1, HasKeyboard);
        this.mHasKeyboard = HasKeyboard;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.hasKeyboard);
        super.requestRebind();
    }
    /**
     * Only sets bit 0x80; the view's own observables (text, textShort, textGravity, selectedColor)
     * are subscribed later inside executeBindings.
     */
    public void setView(@Nullable com.ralnotor.troposphere.troponotes.NotesView View) {
        this.mView = View;
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        notifyPropertyChanged(BR.view);
        super.requestRebind();
    }
    /**
     * Stores the note only; unlike the other setters it sets no dirty bit and does not request a
     * rebind.
     */
    public void setNote(@Nullable org.jsonmap.JSONObject Note) {
        this.mNote = Note;
    }
    /**
     * Bit 0x200 makes executeBindings re-read editEnabled, the mod fonts, the metadata title and
     * the detach listener.
     */
    public void setController(@Nullable com.ralnotor.troposphere.troponotes.TropoNotesController Controller) {
        this.mController = Controller;
        synchronized(this) {
            mDirtyFlags |= 0x200L;
        }
        notifyPropertyChanged(BR.controller);
        super.requestRebind();
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // Passes the owner on to the included binding as well, so both share one lifecycle.
        super.setLifecycleOwner(lifecycleOwner);
        colorChooserLayout.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeControllerEditEnabled((androidx.databinding.ObservableBoolean) object, fieldId);
            case 1 :
                return onChangeHasKeyboard((androidx.databinding.ObservableBoolean) object, fieldId);
            case 2 :
                return onChangeColorChooserLayout((com.ralnotor.troposphere.troponotes.databinding.ColorChooserBinding) object, fieldId);
            case 3 :
                return onChangeViewText((androidx.databinding.ObservableField<String>) object, fieldId);
            case 4 :
                return onChangeViewTextShort((androidx.databinding.ObservableField<String>) object, fieldId);
            case 5 :
                return onChangeViewTextGravity((androidx.databinding.ObservableInt) object, fieldId);
            case 6 :
                return onChangeViewSelectedColor((androidx.databinding.ObservableField<String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeControllerEditEnabled(androidx.databinding.ObservableBoolean ControllerEditEnabled, int fieldId) {
        // Only a whole-object change (BR._all) marks the field dirty; a notification for a
        // specific property id returns false and triggers no rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeHasKeyboard(androidx.databinding.ObservableBoolean HasKeyboard, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x4 marks the included chooser binding as changed; no mask tested in executeBindings
     * contains it.
     */
    private boolean onChangeColorChooserLayout(com.ralnotor.troposphere.troponotes.databinding.ColorChooserBinding ColorChooserLayout, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewText(androidx.databinding.ObservableField<String> ViewText, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewTextShort(androidx.databinding.ObservableField<String> ViewTextShort, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewTextGravity(androidx.databinding.ObservableInt ViewTextGravity, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewSelectedColor(androidx.databinding.ObservableField<String> ViewSelectedColor, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and cleared under the lock, so a change that arrives while widgets
        // are being updated sets a fresh bit and causes another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int controllerEditEnabledGetViewVISIBLEViewGONE = 0;
        // Variables are read into locals once, so the whole pass sees one consistent set even if a
        // setter runs meanwhile.
        androidx.databinding.ObservableBoolean hasKeyboard = mHasKeyboard;
        com.ralnotor.troposphere.troponotes.NotesView view = mView;
        boolean controllerEditEnabledGet = false;
        com.ralnotor.troposphere.troponotes.TropoNotesController controller = mController;
        java.lang.String viewTextGet = null;
        android.graphics.drawable.Drawable hasKeyboardGetKeyboardAndroidDrawableIcKeyboardHide24dpKeyboardAndroidDrawableIcKeyboard24dp = null;
        org.jsonmap.JSONObject controllerMetadata = null;
        com.ralnotor.troposphere.troponotes.Fonts controllerModFonts = null;
        androidx.databinding.ObservableField<String> viewSelectedColor = null;
        java.lang.String viewSelectedColorGet = null;
        OnClickListenerImpl viewShowColorChooserAndroidViewViewOnClickListener = null;
        android.view.View.OnClickListener viewToggleKeyboardAndroidViewViewOnClickListener = null;
        com.ralnotor.troposphere.utils.Font controllerModFontsChapterTitle = null;
        com.ralnotor.troposphere.troponotes.Mod controllerMod = null;
        OnTextChangedImpl viewOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged = null;
        OnClickListenerImpl2 viewAddPhotoAndroidViewViewOnClickListener = null;
        OnClickListenerImpl1 viewCloseColorChooserAndroidViewViewOnClickListener = null;
        androidx.databinding.ObservableField<String> viewTextShort = null;
        com.ralnotor.troposphere.utils.Font controllerModFontsText = null;
        boolean hasKeyboardGet = false;
        androidx.databinding.ObservableField<String> viewText = null;
        java.lang.String viewTextShortGet = null;
        androidx.databinding.ObservableBoolean controllerEditEnabled = null;
        androidx.databinding.ObservableInt viewTextGravity = null;
        int viewTextGravityGet = 0;
        OnViewDetachedFromWindowImpl controllerCloseEditViewAndroidxDatabindingAdaptersViewBindingAdapterOnViewDetachedFromWindow = null;
        java.lang.String titleHtml = null;

        // Runs on a full rebind or a hasKeyboard change; a null observable leaves hasKeyboardGet
        // false, so the plain keyboard icon is used.
        if ((dirtyFlags & 0x402L) != 0) {

            if (hasKeyboard != null) {
                // read hasKeyboard.get()
                hasKeyboardGet = hasKeyboard.get();
            }
        // Records which branch was taken, 0x4000 for true and 0x2000 for false, in the local copy
        // only. For example, hasKeyboard.get() == true sets 0x4000 and selects
        // ic_keyboard_hide_24dp.
        if((dirtyFlags & 0x402L) != 0) {
            if(hasKeyboardGet) {
                    dirtyFlags |= 0x4000L;
            }
            else {
                    dirtyFlags |= 0x2000L;
            }
        }


                // read hasKeyboard.get() ? @drawable/ic_keyboard_hide_24dp : @drawable/ic_keyboard_24dp
                hasKeyboardGetKeyboardAndroidDrawableIcKeyboardHide24dpKeyboardAndroidDrawableIcKeyboard24dp = ((hasKeyboardGet) ? (getDrawableFromResource(keyboard, R.drawable.ic_keyboard_hide_24dp)) : (getDrawableFromResource(keyboard, R.drawable.ic_keyboard_24dp)));
        }
        // 0x4f8 combines the full-rebind bit, the view bit 0x80 and the four view observables 0x8
        // to 0x40, so any of them enters this block.
        if ((dirtyFlags & 0x4f8L) != 0) {


        // Listeners are tied to the NotesView itself, so only a new view or a full rebind
        // re-points them; if view is null the locals stay null and the click listeners are
        // cleared.
        if((dirtyFlags & 0x480L) != 0) {
                if (view != null) {
                    // read (view::showColorChooser)
                    viewShowColorChooserAndroidViewViewOnClickListener = ((mViewShowColorChooserAndroidViewViewOnClickListener == null) ? (mViewShowColorChooserAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mViewShowColorChooserAndroidViewViewOnClickListener).setValue(view);
                    // read (view::closeColorChooser)
                    viewCloseColorChooserAndroidViewViewOnClickListener = ((mViewCloseColorChooserAndroidViewViewOnClickListener == null) ? (mViewCloseColorChooserAndroidViewViewOnClickListener = new OnClickListenerImpl1()) : mViewCloseColorChooserAndroidViewViewOnClickListener).setValue(view);

                    // read (view::onTextChanged)
                    viewOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged = ((mViewOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged == null) ? (mViewOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged = new OnTextChangedImpl()) : mViewOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged).setValue(view);
                    // read (view::addPhoto)
                    viewAddPhotoAndroidViewViewOnClickListener = ((mViewAddPhotoAndroidViewViewOnClickListener == null) ? (mViewAddPhotoAndroidViewViewOnClickListener = new OnClickListenerImpl2()) : mViewAddPhotoAndroidViewViewOnClickListener).setValue(view);
                    // read (view::toggleKeyboard)
                    viewToggleKeyboardAndroidViewViewOnClickListener = ((mViewToggleKeyboardAndroidViewViewOnClickListener == null) ? (mViewToggleKeyboardAndroidViewViewOnClickListener = new OnClickListenerImpl3()) : mViewToggleKeyboardAndroidViewViewOnClickListener).setValue(view);
                }
            }
            // Text and selected color are read together because the bullet color depends on both;
            // a change to either one refreshes the pair.
            if((dirtyFlags & 0x4c8L) != 0) {


                    if (view != null) {
                        // read view.text
                        viewText = view.getText();
                        // read view.selectedColor
                        viewSelectedColor = view.getSelectedColor();
                    }
                    // Registering on each pass moves the subscription to whichever observable the
                    // current view returns; a null view registers null, which drops the old
                    // subscription.
                    updateRegistration(3, viewText);
                    updateRegistration(6, viewSelectedColor);


                    if (viewText != null) {
                        // read view.text.get()
                        viewTextGet = viewText.get();
                    }
                    if (viewSelectedColor != null) {
                        // read view.selectedColor.get()
                        viewSelectedColorGet = viewSelectedColor.get();
                    }
            }
            // Mask 0x490 covers a full rebind, a new view or a textShort change.
            if((dirtyFlags & 0x490L) != 0) {


                    if (view != null) {
                        // read view.textShort
                        viewTextShort = view.getTextShort();
                    }
                    updateRegistration(4, viewTextShort);


                    if (viewTextShort != null) {
                        // read view.textShort.get()
                        viewTextShortGet = viewTextShort.get();
                    }
            }
            // Mask 0x4a0 covers a full rebind, a new view or a textGravity change; a null
            // observable leaves gravity at 0.
            if((dirtyFlags & 0x4a0L) != 0) {


                    if (view != null) {
                        // read view.textGravity
                        viewTextGravity = view.getTextGravity();
                    }
                    updateRegistration(5, viewTextGravity);


                    if (viewTextGravity != null) {
                        // read view.textGravity.get()
                        viewTextGravityGet = viewTextGravity.get();
                    }
            }
        }
        // 0x601 means a full rebind, a new controller or a change to its editEnabled observable.
        if ((dirtyFlags & 0x601L) != 0) {

            if (controller != null) {
                // read controller.editEnabled
                controllerEditEnabled = controller.getEditEnabled();
            }
        // Field 0 follows the current controller's editEnabled, so replacing the controller moves
        // the subscription to the new observable.
        updateRegistration(0, controllerEditEnabled);
            if (controllerEditEnabled != null) {
                // read controller.editEnabled.get()
                controllerEditEnabledGet = controllerEditEnabled.get();
            }
        // Records 0x1000 when editing is enabled and 0x800 otherwise, in the local copy only.
        if((dirtyFlags & 0x601L) != 0) {
            if(controllerEditEnabledGet) {
                    dirtyFlags |= 0x1000L;
            }
            else {
                    dirtyFlags |= 0x800L;
            }
        }


                // read controller.editEnabled.get() ? View.VISIBLE : View.GONE
                controllerEditEnabledGetViewVISIBLEViewGONE = ((controllerEditEnabledGet) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            // Fonts, title and the detach listener depend only on the controller, so an
            // editEnabled change alone (bit 0x1) skips this block.
            if ((dirtyFlags & 0x600L) != 0) {



                if (controller != null) {
                    // read controller.mod
                    controllerMod = controller.getMod();
                }


                // A null mod or null fonts leaves both Font locals null, and they are passed to
                // bindFont as null.
                if (controllerMod != null) {
                    // read controller.mod.fonts
                    controllerModFonts = controllerMod.getFonts();
                }


                if (controller != null) {
                    // read controller.metadata
                    controllerMetadata = controller.getMetadata();
                }


                // The title comes from the controller's metadata JSON, not from the note; with no
                // metadata titleHtml stays null.
                if (controllerMetadata != null) {
                    // read controller.metadata.optString("title")
                    titleHtml = controllerMetadata.optString("title");
                }


                if (controllerModFonts != null) {
                    // read controller.mod.fonts.chapterTitle
                    controllerModFontsChapterTitle = controllerModFonts.getChapterTitle();
                    // read controller.mod.fonts.text
                    controllerModFontsText = controllerModFonts.getText();
                }


                // read controller::closeEditView, only on SDK 12 and above
                if (controller != null && getBuildSdkInt() >= 12) {
                    // The stub is only built on API level 12 or higher, where view attach-state
                    // listeners exist; otherwise the local stays null.
                    controllerCloseEditViewAndroidxDatabindingAdaptersViewBindingAdapterOnViewDetachedFromWindow = ((mControllerCloseEditViewAndroidxDatabindingAdaptersViewBindingAdapterOnViewDetachedFromWindow == null) ? (mControllerCloseEditViewAndroidxDatabindingAdaptersViewBindingAdapterOnViewDetachedFromWindow = new OnViewDetachedFromWindowImpl()) : mControllerCloseEditViewAndroidxDatabindingAdaptersViewBindingAdapterOnViewDetachedFromWindow).setValue(controller);
                }
            }
        }
        // Installs the five view-backed listeners; null locals remove any earlier listener.
        if ((dirtyFlags & 0x480L) != 0) {

            this.addPhoto.setOnClickListener(viewAddPhotoAndroidViewViewOnClickListener);
            // Only the onTextChanged callback is supplied; the before- and after-change slots are
            // passed as null.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.editText, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)viewOnTextChangedAndroidxDatabindingAdaptersTextViewBindingAdapterOnTextChanged, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, null);
            this.keyboard.setOnClickListener(viewToggleKeyboardAndroidViewViewOnClickListener);
            this.overlay.setOnClickListener(viewCloseColorChooserAndroidViewViewOnClickListener);
            this.selectColor.setOnClickListener(viewShowColorChooserAndroidViewViewOnClickListener);
        }
        // Visibility and focusability follow the same editEnabled value, so the tools disappear
        // and the text can't take focus together.
        if ((dirtyFlags & 0x601L) != 0) {

            this.addPhoto.setVisibility(controllerEditEnabledGetViewVISIBLEViewGONE);
            this.divider.setVisibility(controllerEditEnabledGetViewVISIBLEViewGONE);
            // Turning off both focus flags stops the text from being focused by key or by touch
            // while editing is disabled.
            this.editText.setFocusable(controllerEditEnabledGet);
            this.editText.setFocusableInTouchMode(controllerEditEnabledGet);
            this.keyboard.setVisibility(controllerEditEnabledGetViewVISIBLEViewGONE);
            this.selectColor.setVisibility(controllerEditEnabledGetViewVISIBLEViewGONE);
        }
        // Bullet color is computed from the selected color and the current text by a function
        // defined elsewhere in the app.
        if ((dirtyFlags & 0x4c8L) != 0) {

            com.ralnotor.troposphere.troponotes.BindingsKt.bindBulletColor(this.bullet, viewSelectedColorGet, viewTextGet);
        }
        // editText and title pass true as the third bindFont argument, while textShort passes
        // null.
        if ((dirtyFlags & 0x600L) != 0) {

            com.ralnotor.troposphere.troponotes.BindingsKt.bindFont(this.editText, controllerModFontsText, true);
            // When noteEditLayout is detached from its window, the controller's closeEditView runs
            // with that view.
            androidx.databinding.adapters.ViewBindingAdapter.setOnAttachStateChangeListener(this.noteEditLayout, controllerCloseEditViewAndroidxDatabindingAdaptersViewBindingAdapterOnViewDetachedFromWindow, (androidx.databinding.adapters.ViewBindingAdapter.OnViewAttachedToWindow)null);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindFont(this.textShort, controllerModFontsText, (java.lang.Boolean)null);
            com.ralnotor.troposphere.utils.TropoBindingUtilsKt.setHtmlText(this.title, titleHtml);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindFont(this.title, controllerModFontsChapterTitle, true);
        }
        // Swaps the keyboard button icon chosen earlier from the hasKeyboard flag.
        if ((dirtyFlags & 0x402L) != 0) {

            androidx.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.keyboard, hasKeyboardGetKeyboardAndroidDrawableIcKeyboardHide24dpKeyboardAndroidDrawableIcKeyboard24dp);
        }
        // Gravity is an int read from view.textGravity and applied to the short text only.
        if ((dirtyFlags & 0x4a0L) != 0) {

            this.textShort.setGravity(viewTextGravityGet);
        }
        // Sets the short text through the data-binding adapter.
        if ((dirtyFlags & 0x490L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textShort, viewTextShortGet);
        }
        // The included chooser binding runs last, after all of this layout's own views are
        // updated.
        executeBindingsOn(colorChooserLayout);
    }
    // Listener Stub Implementations
    public static class OnViewDetachedFromWindowImpl implements androidx.databinding.adapters.ViewBindingAdapter.OnViewDetachedFromWindow{
        /**
         * Controller whose closeEditView is called when the watched view detaches.
         */
        private com.ralnotor.troposphere.troponotes.TropoNotesController value;
        /**
         * Returns null for a null controller so the caller installs no listener, otherwise itself;
         * this lets one instance be reused across rebinds.
         */
        public OnViewDetachedFromWindowImpl setValue(com.ralnotor.troposphere.troponotes.TropoNotesController value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onViewDetachedFromWindow(android.view.View arg0) {
            // Only installed when value is non-null, since setValue returned null otherwise.
            this.value.closeEditView(arg0); 
        }
    }
    /**
     * Click stub that calls the NotesView's showColorChooser; used by the selectColor button.
     */
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private com.ralnotor.troposphere.troponotes.NotesView value;
        public OnClickListenerImpl setValue(com.ralnotor.troposphere.troponotes.NotesView value) {
            this.value = value;
            // Returning null for a null view means the click listener is cleared rather than left
            // pointing at nothing.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.showColorChooser(arg0); 
        }
    }
    /**
     * Click stub that calls closeColorChooser; installed on the overlay view.
     */
    public static class OnClickListenerImpl1 implements android.view.View.OnClickListener{
        private com.ralnotor.troposphere.troponotes.NotesView value;
        public OnClickListenerImpl1 setValue(com.ralnotor.troposphere.troponotes.NotesView value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.closeColorChooser(arg0); 
        }
    }
    /**
     * Click stub that calls addPhoto; installed on the addPhoto button.
     */
    public static class OnClickListenerImpl2 implements android.view.View.OnClickListener{
        private com.ralnotor.troposphere.troponotes.NotesView value;
        public OnClickListenerImpl2 setValue(com.ralnotor.troposphere.troponotes.NotesView value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.addPhoto(arg0); 
        }
    }
    /**
     * Forwards each text change in editText, with its start, before and count values, to the
     * NotesView's onTextChanged.
     */
    public static class OnTextChangedImpl implements androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged{
        private com.ralnotor.troposphere.troponotes.NotesView value;
        public OnTextChangedImpl setValue(com.ralnotor.troposphere.troponotes.NotesView value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onTextChanged(java.lang.CharSequence arg0, int arg1, int arg2, int arg3) {
            this.value.onTextChanged(arg0, arg1, arg2, arg3); 
        }
    }
    /**
     * Click stub that calls toggleKeyboard; installed on the keyboard button, whose icon follows
     * hasKeyboard.
     */
    public static class OnClickListenerImpl3 implements android.view.View.OnClickListener{
        private com.ralnotor.troposphere.troponotes.NotesView value;
        public OnClickListenerImpl3 setValue(com.ralnotor.troposphere.troponotes.NotesView value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            this.value.toggleKeyboard(arg0); 
        }
    }
}
