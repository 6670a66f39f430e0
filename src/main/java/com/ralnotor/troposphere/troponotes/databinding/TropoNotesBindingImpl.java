/*
 * Wires a TropoNotesController into the tropo_notes views through a dirty-flag scheme. Bit 0x1
 * marks the controller as changed (set by setController), and bit 0x2 marks a full refresh (set by
 * invalidateAll, which the constructor calls). Each setter requests a rebind, and the base class
 * later runs executeBindings, which takes and clears the flags under the object lock. When either
 * bit is set, it rebinds the spinner's selection listener and the two labels' fonts from the
 * controller's mod. Only the full-refresh bit re-applies the fixed config text keys.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.BR;
import com.ralnotor.troposphere.troponotes.R;

public class TropoNotesBindingImpl extends TropoNotesBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The layout has no included layouts to map.
        sIncludes = null;
        // Maps view ids to slots 4 to 7 of the bindings array that mapBindings fills. Slots 0 to 3
        // are found through view tags instead, and the constructor clears those tags afterwards.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.guideline3, 4);
        sViewsWithIds.put(R.id.guideline4, 5);
        sViewsWithIds.put(R.id.notes, 6);
        sViewsWithIds.put(R.id.divider, 7);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * Kept across rebinds, so setValue points the same listener at the current controller instead
     * of allocating a new one on every pass.
     */
    @Nullable
    private OnItemSelectedImpl mOnItemSelected;

    public TropoNotesBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 8 is the total slot count, the root plus seven child views, matching indices 0 to 7 used
        // in the constructor below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private TropoNotesBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.view.View) bindings[7]
            , (androidx.constraintlayout.widget.Guideline) bindings[4]
            , (androidx.constraintlayout.widget.Guideline) bindings[5]
            , (androidx.recyclerview.widget.RecyclerView) bindings[6]
            , (androidx.appcompat.widget.AppCompatSpinner) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // mapBindings used these tags to place views in their slots; they are set to null once
        // that is done.
        this.mboundView0.setTag(null);
        this.options.setTag(null);
        this.textView3.setTag(null);
        this.textView4.setTag(null);
        // Records this binding on the root view, so a later bind on that view can find it.
        setRootTag(root);
        // Sets the full-refresh flag, so the first executeBindings applies the text as well as the
        // controller-derived values.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so any pending 0x1 is dropped. This is harmless because
                // the 0x3 mask in executeBindings treats 0x2 alone as enough to rebind
                // controller-derived values.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.controller is recognised. Any other id returns false, telling the caller that
        // the variable does not belong to this layout.
        if (BR.controller == variableId) {
            // A variable of another type throws ClassCastException here.
            setController((com.ralnotor.troposphere.troponotes.TropoNotesController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setController(@Nullable com.ralnotor.troposphere.troponotes.TropoNotesController Controller) {
        this.mController = Controller;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Observers of the bindable property are notified before the rebind that reads the new
        // value is scheduled.
        notifyPropertyChanged(BR.controller);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The constructor registers zero local fields, so no field change ever marks this binding
        // dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are read and cleared under the lock. A setter that runs during this pass then
        // re-marks the binding dirty and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ralnotor.troposphere.troponotes.TropoNotesController controller = mController;
        OnItemSelectedImpl controllerOnSortingMethodChangedAndroidxDatabindingAdaptersAdapterViewBindingAdapterOnItemSelected = null;
        com.ralnotor.troposphere.troponotes.Mod controllerMod = null;
        com.ralnotor.troposphere.troponotes.Fonts controllerModFonts = null;
        com.ralnotor.troposphere.utils.Font controllerModFontsTitle = null;
        com.ralnotor.troposphere.utils.Font controllerModFontsSortLabel = null;

        if ((dirtyFlags & 0x3L) != 0) {



                // With a null controller, every derived value below stays null, so the adapters
                // receive null listener and fonts.
                if (controller != null) {
                    // reuse the listener stub, bound to the current controller
                    controllerOnSortingMethodChangedAndroidxDatabindingAdaptersAdapterViewBindingAdapterOnItemSelected = (((mOnItemSelected == null) ? (mOnItemSelected = new OnItemSelectedImpl()) : mOnItemSelected).setValue(controller));
                    // read controller.getMod()
                    controllerMod = controller.getMod();
                }


                // Each step from controller to mod to fonts is null-checked in turn, and a null at
                // any step leaves both fonts null.
                if (controllerMod != null) {
                    // read controller.getMod().getFonts()
                    controllerModFonts = controllerMod.getFonts();
                }


                if (controllerModFonts != null) {
                    // read fonts.title
                    controllerModFontsTitle = controllerModFonts.getTitle();
                    // read fonts.sortLabel
                    controllerModFontsSortLabel = controllerModFonts.getSortLabel();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // The nothing-selected and inverse listeners are passed as null, so only item
            // selection is forwarded to the controller.
            androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.options, controllerOnSortingMethodChangedAndroidxDatabindingAdaptersAdapterViewBindingAdapterOnItemSelected, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnNothingSelected)null, (androidx.databinding.InverseBindingListener)null);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindFont(this.textView3, controllerModFontsTitle, (Boolean) null);
            com.ralnotor.troposphere.troponotes.BindingsKt.bindFont(this.textView4, controllerModFontsSortLabel, (Boolean) null);
        }
        // Runs only on a full refresh. For example, setController after the first bind leaves
        // dirtyFlags at 0x1: 0x1 & 0x3 is nonzero, so fonts rebind, but 0x1 & 0x2 is zero, so
        // these constant texts are not reapplied.
        if ((dirtyFlags & 0x2L) != 0) {

            com.ralnotor.troposphere.utils.BindingAdapters.setConfigText(this.textView3, "lang.label.title", false, false, (java.lang.String) null);
            com.ralnotor.troposphere.utils.BindingAdapters.setConfigText(this.textView4, "lang.label.sort", false, false, (java.lang.String) null);
        }
    }
    // Listener Stub Implementations
    public static class OnItemSelectedImpl implements androidx.databinding.adapters.AdapterViewBindingAdapter.OnItemSelected {
        private com.ralnotor.troposphere.troponotes.TropoNotesController value;
        public OnItemSelectedImpl setValue(com.ralnotor.troposphere.troponotes.TropoNotesController value) {
            this.value = value;
            // Returns null for a null controller, so the adapter gets no listener rather than one
            // whose calls would go to null.
            return value == null ? null: this;
        }
        @Override
        public void onItemSelected(android.widget.AdapterView arg0, android.view.View arg1, int arg2, long arg3) {
            // All four selection arguments pass to the controller unchanged.
            value.onSortingMethodChanged(arg0, arg1, arg2, arg3);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
