/*
 * Binds the phone layout of a drug monograph heading to a JSON object of field values and to a
 * DrugMonographController. setData and setController store their value, set one dirty bit (0x1 for
 * data, 0x2 for controller) and request a rebind. invalidateAll sets 0x4, which marks the one-time
 * configuration styling. executeBindings takes and clears the bits, reads the url and
 * background_color entries, and updates only the groups of views whose bits are set. A non-null
 * url makes the name, header, description and inner container focusable and clickable toward
 * jumpToUrl, and the interactions icon is enabled only when url is absent.
 */
package com.ralnotor.troposphere.drugmonograph.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.ralnotor.troposphere.drugmonograph.BR;
import com.ralnotor.troposphere.drugmonograph.R;

public class DrugMonographHeadingPhoneBindingImpl extends DrugMonographHeadingPhoneBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The divider and right views have no binding expressions, so they are found by id and put
        // in slots 6 and 7 of the bindings array, after the tagged views in slots 0 to 5.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.divider, 6);
        sViewsWithIds.put(R.id.right, 7);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout frameLayout;
    @NonNull
    private final android.widget.LinearLayout linearLayout;
    // listeners
    private OnClickListenerImpl1 mControllerJumpToInteractionsAndroidViewViewOnClickListener;
    private OnClickListenerImpl mControllerJumpToUrlAndroidViewViewOnClickListener;

    public DrugMonographHeadingPhoneBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root and fills an 8-slot array: the root frame at 0, tagged views
        // at 1 to 5, and the id-mapped views at 6 and 7.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private DrugMonographHeadingPhoneBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Views are passed in the order of the parent constructor's fields, not in slot order. The
        // leading 0 is the number of observed local fields, which matches onFieldChange always
        // returning false.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[5]
            , (android.view.View) bindings[6]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[7]
            );
        // Clears the layout tags that were used to find these views during mapping, because
        // executeBindings later reuses each view's tag to hold the url.
        this.description.setTag(null);
        this.header.setTag(null);
        this.interactions.setTag(null);
        this.frameLayout = (android.widget.FrameLayout) bindings[0];
        this.frameLayout.setTag(null);
        this.linearLayout = (android.widget.LinearLayout) bindings[1];
        this.linearLayout.setTag(null);
        this.name.setTag(null);
        setRootTag(root);
        // Queues the first pass, so the fixed styling in the 0x4 block is applied once even before
        // any variable is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs. Only 0x4 is needed, because any bit inside 0x7
                // already makes executeBindings reread both data and controller.
                mDirtyFlags = 0x4L;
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
        // Ids that this layout does not declare return false, so the caller can see that the
        // variable was ignored. A value of the wrong type throws ClassCastException from the cast.
        boolean variableSet = true;
        if (BR.data == variableId) {
            setData((org.jsonmap.JSONObject) variable);
        }
        else if (BR.controller == variableId) {
            setController((com.ralnotor.troposphere.drugmonograph.DrugMonographController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setData(@Nullable org.jsonmap.JSONObject Data) {
        // The field is written before the bit is set, so the pass that sees 0x1 reads the new
        // object.
        this.mData = Data;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.data);
        super.requestRebind();
    }
    @Override
    public void setController(@Nullable com.ralnotor.troposphere.drugmonograph.DrugMonographController Controller) {
        this.mController = Controller;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.controller);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are read and cleared under one lock. A setter that runs during this pass sets
        // its bit afterwards and requests another rebind, so its change is not lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Object dataValueStringBackgroundColor = null;
        org.jsonmap.JSONObject data = mData;
        OnClickListenerImpl controllerJumpToUrlAndroidViewViewOnClickListener = null;
        OnClickListenerImpl1 controllerJumpToInteractionsAndroidViewViewOnClickListener = null;
        java.lang.Object dataUrl = null;
        com.ralnotor.troposphere.drugmonograph.DrugMonographController controller = mController;
        boolean dataUrlNotNull = false;
        boolean dataUrlNull = false;

        // Example: after only setController the flags are 0x2. This block still rereads url so
        // that the clickable states below match the current data, while the 0x5 block that updates
        // tags and focus is skipped.
        if ((dirtyFlags & 0x7L) != 0) {

                // The colour is read only when data changed or on the first pass, because only the
                // 0x5 block uses it.
                if ((dirtyFlags & 0x5L) != 0) {
                        // read data.background_color
                        dataValueStringBackgroundColor = (data != null) ? data.get("background_color") : null;
                }
                // read data.url
                dataUrl = (data != null) ? data.get("url") : null;

                // With a null controller both listeners stay null, and setOnClick below then
                // removes the click handlers.
                if(controller != null) {
                    // read controller::jumpToUrl
                    controllerJumpToUrlAndroidViewViewOnClickListener = (((mControllerJumpToUrlAndroidViewViewOnClickListener == null) ? (mControllerJumpToUrlAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mControllerJumpToUrlAndroidViewViewOnClickListener).setValue(controller));
                    // read controller::jumpToInteractions
                    controllerJumpToInteractionsAndroidViewViewOnClickListener = (((mControllerJumpToInteractionsAndroidViewViewOnClickListener == null) ? (mControllerJumpToInteractionsAndroidViewViewOnClickListener = new OnClickListenerImpl1()) : mControllerJumpToInteractionsAndroidViewViewOnClickListener).setValue(controller));
                }

                // read data.url != null
                dataUrlNotNull = (dataUrl) != (null);
                // read !(data.url != null)
                dataUrlNull = !dataUrlNotNull;
        }
        // Example: data {"url":"x"} gives dataUrlNotNull true, so name, header, description and
        // the inner layout become focusable and carry "x" as their tag, while interactions is not
        // focusable. With no url entry the reverse holds.
        if ((dirtyFlags & 0x5L) != 0) {

                this.description.setFocusable(dataUrlNotNull);
                this.description.setTag(dataUrl);
                this.header.setFocusable(dataUrlNotNull);
                this.header.setTag(dataUrl);
                this.interactions.setFocusable(dataUrlNull);
                // The colour string is null when data or its entry is missing, and the cast throws
                // ClassCastException if the entry is not a String.
                com.ralnotor.troposphere.utils.BindingAdapters.setBackgroundColor(this.frameLayout, "field_heading.background_color", (String) dataValueStringBackgroundColor);
                // Lets the container show the pressed and focused states of its children while it
                // is the clickable target.
                this.linearLayout.setAddStatesFromChildren(dataUrlNotNull);
                this.linearLayout.setFocusable(dataUrlNotNull);
                this.linearLayout.setTag(dataUrl);
                this.name.setFocusable(dataUrlNotNull);
                this.name.setTag(dataUrl);
        }
        // ViewBindingAdapter.setOnClick installs the listener and sets clickable to the given
        // flag, so the url views and the interactions icon are never clickable at the same time.
        if ((dirtyFlags & 0x7L) != 0) {

            ViewBindingAdapter.setOnClick(this.description, controllerJumpToUrlAndroidViewViewOnClickListener, dataUrlNotNull);
            ViewBindingAdapter.setOnClick(this.header, controllerJumpToUrlAndroidViewViewOnClickListener, dataUrlNotNull);
            ViewBindingAdapter.setOnClick(this.interactions, controllerJumpToInteractionsAndroidViewViewOnClickListener, dataUrlNull);
            ViewBindingAdapter.setOnClick(this.linearLayout, controllerJumpToUrlAndroidViewViewOnClickListener, dataUrlNotNull);
            ViewBindingAdapter.setOnClick(this.name, controllerJumpToUrlAndroidViewViewOnClickListener, dataUrlNotNull);
        }
        // Runs only on a pass that follows invalidateAll. The string keys are passed to
        // BindingAdapters as configuration names.
        if ((dirtyFlags & 0x4L) != 0) {

            com.ralnotor.troposphere.utils.BindingAdapters.setConfigTopMargin(this.header, "graphic_defines.heading_deatails_offset");
            com.ralnotor.troposphere.utils.BindingAdapters.setBackgroundFromFriendlyName(this.interactions, "interactions_icon", false);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl1 implements android.view.View.OnClickListener{
        private com.ralnotor.troposphere.drugmonograph.DrugMonographController value;
        /**
         * Rebinds the cached stub to the current controller, so one instance is reused across
         * passes. Returning null for a null controller leaves the caller with no listener.
         */
        public OnClickListenerImpl1 setValue(com.ralnotor.troposphere.drugmonograph.DrugMonographController value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            // Forwards the clicked view to the controller that was bound at the last
            // executeBindings.
            this.value.jumpToInteractions(view);
        }
    }
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private com.ralnotor.troposphere.drugmonograph.DrugMonographController value;
        public OnClickListenerImpl setValue(com.ralnotor.troposphere.drugmonograph.DrugMonographController value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.value.jumpToUrl(view);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
