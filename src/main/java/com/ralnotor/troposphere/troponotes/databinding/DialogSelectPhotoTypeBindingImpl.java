/*
 * Connects the two buttons of dialog_select_photo_type to a PhotoHandler: takePhoto clicks call
 * launchCameraApp and chooseImage clicks call selectPhotoFromGallery, each with the clicked view.
 * setHandler and invalidateAll set bits in mDirtyFlags and request a rebind. executeBindings
 * clears the bits under the lock and, if any were set, rebuilds both listeners from the current
 * handler. No observable fields are tracked, so only those two calls cause updates.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.BR;
import com.ralnotor.troposphere.troponotes.R;

public class DialogSelectPhotoTypeBindingImpl extends DialogSelectPhotoTypeBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 3 to 7 go to the id'd views that executeBindings never touches; slot 0 is the root
        // and slots 1 and 2 are takePhoto and chooseImage.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.textView, 3);
        sViewsWithIds.put(R.id.takePhotoIcon, 4);
        sViewsWithIds.put(R.id.chooseImageIcon, 5);
        sViewsWithIds.put(R.id.takePhotoLabel, 6);
        sViewsWithIds.put(R.id.chooseImageLabel, 7);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // listeners
    @Nullable
    private OnClickListenerImpl launchCameraListener;
    /**
     * Both listener objects are created on the first pass that has a handler, and later passes
     * reuse them.
     */
    @Nullable
    private OnClickListenerImpl1 selectPhotoFromGalleryListener;

    public DialogSelectPhotoTypeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Eight slots: the root, the two buttons and the five id'd views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private DialogSelectPhotoTypeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields. Slots are mapped to base parameters as chooseImage 2, chooseImageIcon
        // 5, chooseImageLabel 7, takePhoto 1, takePhotoIcon 4, takePhotoLabel 6, textView 3.
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[2]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.TextView) bindings[7]
            , (android.widget.Button) bindings[1]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[3]
            );
        this.chooseImage.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.takePhoto.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces any bits with the full-refresh bit 0x2, which lies inside the 0x3 mask.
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
        // Only BR.handler is accepted; any other id returns false.
        if (BR.handler == variableId) {
            setHandler((com.ralnotor.troposphere.troponotes.photo.PhotoHandler) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setHandler(@Nullable com.ralnotor.troposphere.troponotes.photo.PhotoHandler Handler) {
        this.mHandler = Handler;
        synchronized(this) {
            // Bit 0x1 is the handler bit; it lies inside mask 0x3, so a new handler rebuilds both
            // listeners.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.handler);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copying and clearing under the lock lets a change made during binding set fresh bits
            // for another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.ralnotor.troposphere.troponotes.photo.PhotoHandler handler = mHandler;
        OnClickListenerImpl1 handlerSelectPhotoFromGalleryAndroidViewViewOnClickListener = null;
        OnClickListenerImpl handlerLaunchCameraAppAndroidViewViewOnClickListener = null;

        // Mask 0x3 covers both bits, so either a new handler or a full refresh rebuilds both
        // listeners together.
        if ((dirtyFlags & 0x3L) != 0) {



                // With a null handler both locals stay null, and the setOnClickListener calls
                // below clear both buttons.
                if (handler != null) {
                    // read handler::selectPhotoFromGallery
                    handlerSelectPhotoFromGalleryAndroidViewViewOnClickListener = (((selectPhotoFromGalleryListener == null) ? (selectPhotoFromGalleryListener = new OnClickListenerImpl1()) : selectPhotoFromGalleryListener).setValue(handler));
                    // read handler::launchCameraApp
                    handlerLaunchCameraAppAndroidViewViewOnClickListener = (((launchCameraListener == null) ? (launchCameraListener = new OnClickListenerImpl()) : launchCameraListener).setValue(handler));
                }
        }
        // The same mask as above, so the listeners are set in the same pass in which they were
        // built.
        if ((dirtyFlags & 0x3L) != 0) {

            this.chooseImage.setOnClickListener(handlerSelectPhotoFromGalleryAndroidViewViewOnClickListener);
            this.takePhoto.setOnClickListener(handlerLaunchCameraAppAndroidViewViewOnClickListener);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private com.ralnotor.troposphere.troponotes.photo.PhotoHandler value;
        /**
         * Returns null for a null handler so the button is cleared; otherwise it returns this same
         * instance.
         */
        public OnClickListenerImpl setValue(com.ralnotor.troposphere.troponotes.photo.PhotoHandler value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            // Forwards the clicked view to the handler's camera action.
            this.value.launchCameraApp(view); 
        }
    }
    public static class OnClickListenerImpl1 implements android.view.View.OnClickListener{
        private com.ralnotor.troposphere.troponotes.photo.PhotoHandler value;
        public OnClickListenerImpl1 setValue(com.ralnotor.troposphere.troponotes.photo.PhotoHandler value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            // Forwards the clicked view to the handler's gallery action.
            this.value.selectPhotoFromGallery(view); 
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): handler
        flag 1 (0x2L): null
    flag mapping end*/
}
