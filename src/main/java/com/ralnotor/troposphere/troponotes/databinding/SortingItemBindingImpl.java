/*
 * Binds a sorting row from three variables, bulletMargin, controller and item. Each setter stores
 * its value, sets its dirty bit and requests a rebind. executeBindings takes and clears the flags
 * under the lock, derives the label, colour and sort-option font only for the groups whose bits
 * are set, then applies margin, bullet colour, font and text. Every mask it tests includes 0x8, so
 * the full invalidate from the constructor makes the first pass apply everything.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.BR;

/**
 * Binds a sorting choice: its label in the sort-option font and, for a colour filter, a bullet of
 * that colour placed bulletMargin from the start. Dirty bits: 0x1 bulletMargin, 0x2 controller,
 * 0x4 item, 0x8 a full invalidate.
 */
public class SortingItemBindingImpl extends SortingItemBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views bound by id rather than by tag: arrow goes to slot 3 and divider to slot 4.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.ralnotor.troposphere.troponotes.R.id.arrow, 3);
        sViewsWithIds.put(com.ralnotor.troposphere.troponotes.R.id.divider, 4);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public SortingItemBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 5 slots: root 0, text 1, bullet 2, arrow 3, divider 4.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private SortingItemBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[2]
            , (android.view.View) bindings[4]
            , (android.widget.TextView) bindings[1]
            );
        // Only the tag-bound views get their binding tags cleared; arrow and divider were found by
        // id.
        this.bullet.setTag(null);
        this.text.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Replaces the all-ones initial flags with 0x8 and schedules the first pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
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
        // Unknown ids return false; a value of the wrong type throws ClassCastException at the
        // cast.
        boolean variableSet = true;
        if (BR.bulletMargin == variableId) {
            setBulletMargin((java.lang.Integer) variable);
        }
        else if (BR.controller == variableId) {
            setController((com.ralnotor.troposphere.troponotes.TropoNotesController) variable);
        }
        else if (BR.item == variableId) {
            setItem((com.ralnotor.troposphere.troponotes.model.SortingItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setBulletMargin(@Nullable java.lang.Integer BulletMargin) {
        this.mBulletMargin = BulletMargin;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // requestRebind schedules executeBindings rather than running it now, so several setters
        // in a row lead to one pass.
        notifyPropertyChanged(BR.bulletMargin);
        super.requestRebind();
    }
    public void setController(@Nullable com.ralnotor.troposphere.troponotes.TropoNotesController Controller) {
        this.mController = Controller;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.controller);
        super.requestRebind();
    }
    public void setItem(@Nullable com.ralnotor.troposphere.troponotes.model.SortingItem Item) {
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Fields are read into locals once; a setter running during the pass only affects the next
        // pass, which its dirty bit schedules.
        java.lang.Integer bulletMargin = mBulletMargin;
        com.ralnotor.troposphere.troponotes.TropoNotesController controller = mController;
        com.ralnotor.troposphere.troponotes.model.SortingItem item = mItem;
        java.lang.String itemLabel = null;
        java.lang.String itemColor = null;
        com.ralnotor.troposphere.utils.Font controllerModFontsSortOption = null;

        // 0xc is item or a full invalidate. Example: after only setItem, flags are 0x4, so 0xc and
        // 0xe match and the label and bullet colour update, while margin (0x9) and font (0xa) are
        // skipped.
        if ((dirtyFlags & 0xcL) != 0) {
                if (item != null) {
                    // read item.label; only a colour filter's label names a colour
                    itemLabel = item.getLabel();
                    // Any other item type leaves itemColor null, and that null is what
                    // bindBulletColor receives.
                    itemColor = item.getType() == com.ralnotor.troposphere.troponotes.model.SortingAdapterKt.COLOR_FILTER ? itemLabel : null;
                }
        }
        if ((dirtyFlags & 0xaL) != 0) {
                if (controller != null) {
                    // read controller.mod.fonts.sortOption
                    controllerModFontsSortOption = controller.getMod().getFonts().getSortOption();
                }
        }
        if ((dirtyFlags & 0x9L) != 0) {
            // A null bulletMargin becomes 0, placing the bullet at the start.
            com.ralnotor.troposphere.troponotes.BindingsKt.bindMarginStart(this.bullet, bulletMargin == null ? 0 : bulletMargin);
        }
        // 0xe covers item, controller and a full invalidate; with a null controller the bullet
        // keeps whatever colour it already had.
        if ((dirtyFlags & 0xeL) != 0 && controller != null) {
            // The bullet's colour comes from the controller's colours, so it waits for the controller.
            com.ralnotor.troposphere.troponotes.BindingsKt.bindBulletColor(this.bullet, itemColor, itemColor);
        }
        // A null font, which a null controller gives, leaves the text's font unchanged.
        if ((dirtyFlags & 0xaL) != 0 && controllerModFontsSortOption != null) {
            com.ralnotor.troposphere.troponotes.BindingsKt.bindFont(this.text, controllerModFontsSortOption, (java.lang.Boolean) null);
        }
        if ((dirtyFlags & 0xcL) != 0) {
            // A null item passes null text, so the label shows nothing.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.text, itemLabel);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): bulletMargin
        flag 1 (0x2L): controller
        flag 2 (0x4L): item
        flag 3 (0x8L): null
    flag mapping end*/
}
