/*
 * Keeps the six color swatches of color_chooser in step with a NotesView. Each swatch gets a click
 * listener that calls the view's setColor, and bindColorId runs on each swatch with its index and
 * the current selectedColor string. setView, a change to the selectedColor ObservableField, and
 * invalidateAll each set a bit in mDirtyFlags and request a rebind. executeBindings reads and
 * clears those bits under the lock and redoes only the work the set bits cover. The field observer
 * is re-registered on each pass, so it follows whichever field the current view returns.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.BR;

public class ColorChooserBindingImpl extends ColorChooserBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // With both null, mapBindings gets no id map; it still fills seven slots: the root layout
        // and the six swatches.
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // listeners
    @Nullable
    private OnClickListenerImpl setColorListener;

    public ColorChooserBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings returns views in slot order: slot 0 is the root ConstraintLayout, slots 1 to
        // 6 are c1 to c6.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ColorChooserBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 reserves one observable slot, local id 0, which onFieldChange and
        // updateRegistration use for view.selectedColor.
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[6]
            );
        this.c1.setTag(null);
        this.c2.setTag(null);
        this.c3.setTag(null);
        this.c4.setTag(null);
        this.c5.setTag(null);
        this.c6.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        // invalidateAll comes last so that the first rebind sees every view already assigned.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces any bits with the full-refresh bit 0x4, which lies inside both masks in
                // executeBindings, so listeners and swatch colors are both redone.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit has not yet been consumed by executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.view is accepted; any other id returns false and leaves the binding unchanged.
        if (BR.view == variableId) {
            setView((com.ralnotor.troposphere.troponotes.NotesView) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setView(@Nullable com.ralnotor.troposphere.troponotes.NotesView View) {
        this.mView = View;
        synchronized(this) {
            // Bit 0x2 lies inside both masks 0x6 and 0x7, so a new view redoes the listeners, the
            // field registration and all six swatch colors.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.view);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            // Local id 0 is the only registered field, so any other id is ignored.
            case 0 :
                return onChangeViewSelectedColor((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewSelectedColor(androidx.databinding.ObservableField<java.lang.String> viewSelectedColor, int fieldId) {
        // ObservableField.set reports BR._all, so only a whole-value change sets bit 0x1;
        // returning true tells the base class to schedule a rebind.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing under the lock means a change that arrives while binding runs
            // sets fresh bits and gets its own pass rather than being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewSelectedColorGet = null;
        com.ralnotor.troposphere.troponotes.NotesView view = mView;
        androidx.databinding.ObservableField<java.lang.String> viewSelectedColor = null;
        OnClickListenerImpl viewClickListener = null;

        // Mask 0x7 takes any bit. For example, if only selectedColor changed (0x1), this block
        // runs but the 0x6 blocks below do not, so only the swatch colors are redrawn.
        if ((dirtyFlags & 0x7L) != 0) {



                if (view != null) {
                    // read View.selectedColor
                    viewSelectedColor = view.getSelectedColor();
                }
                // Runs even when the field is null, so the observer on a previous view's field is
                // dropped and does not keep triggering rebinds.
                updateRegistration(0, viewSelectedColor);


                if (viewSelectedColor != null) {
                    // read View.selectedColor.get()
                    viewSelectedColorGet = viewSelectedColor.get();
                }
        }
        // Mask 0x6: the listener changes only when the view is replaced or on a full refresh.
        if ((dirtyFlags & 0x6L) != 0) {

                // If view is null, viewClickListener stays null and the swatches below are left
                // without a click listener.
                if (view != null) {
                    // read view::setColor
                    viewClickListener = (((setColorListener == null) ? (setColorListener = new OnClickListenerImpl()) : setColorListener).setValue(view));
                }
        }
        if ((dirtyFlags & 0x6L) != 0) {

            // All six swatches share one listener; each click passes the clicked swatch to
            // setColor, which is how the view knows which color was picked.
            this.c1.setOnClickListener(viewClickListener);
            this.c2.setOnClickListener(viewClickListener);
            this.c3.setOnClickListener(viewClickListener);
            this.c4.setOnClickListener(viewClickListener);
            this.c5.setOnClickListener(viewClickListener);
            this.c6.setOnClickListener(viewClickListener);
        }
        if ((dirtyFlags & 0x7L) != 0) {

            // Each call gets the swatch's fixed index, 0 to 5, and the selected color string,
            // which is null when the view or its field is missing.
            com.ralnotor.troposphere.troponotes.BindingsKt.bindColorId(this.c1, 0, viewSelectedColorGet);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindColorId(this.c2, 1, viewSelectedColorGet);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindColorId(this.c3, 2, viewSelectedColorGet);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindColorId(this.c4, 3, viewSelectedColorGet);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindColorId(this.c5, 4, viewSelectedColorGet);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindColorId(this.c6, 5, viewSelectedColorGet);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private com.ralnotor.troposphere.troponotes.NotesView value;
        /**
         * A null value yields a null listener, so the swatches are cleared; otherwise the same
         * instance is returned for reuse.
         */
        public OnClickListenerImpl setValue(com.ralnotor.troposphere.troponotes.NotesView value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            // Passes the clicked view on, so the NotesView can tell which swatch was tapped.
            this.value.setColor(view); 
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): view.selectedColor
        flag 1 (0x2L): view
        flag 2 (0x4L): null
    flag mapping end*/
}
