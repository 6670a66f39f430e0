/*
 * Binds the tablet layout of a drug monograph heading to a JSON object of field values and to a
 * DrugMonographController, which is supplied as the handler variable. The setters set dirty bit
 * 0x1 (data) or 0x2 (handler) and request a rebind, and invalidateAll sets 0x4 for the one-time
 * configuration styling. executeBindings takes and clears the bits, reads url and
 * background_color, and updates only the groups of views whose bits are set. When url is present,
 * the root DrugItemView, name, header, description and right views are focusable, tagged with the
 * url and routed to jumpToUrl. The interactions icon is wired to jumpToInteractions whether or not
 * url is present.
 */
package com.ralnotor.troposphere.drugmonograph.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.ralnotor.troposphere.drugmonograph.BR;
import com.ralnotor.troposphere.drugmonograph.R;

public class DrugMonographHeadingTabletBindingImpl extends DrugMonographHeadingTabletBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // drug_info and divider have no binding expressions, so they are found by id and put in
        // slots 6 and 7.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.drug_info, 6);
        sViewsWithIds.put(R.id.divider, 7);
    }
    // views
    @NonNull
    private final com.ralnotor.troposphere.views.DrugItemView drugItem;
    // listeners
    private OnClickListenerImpl mHandlerJumpToInteractionsAndroidViewViewOnClickListener;
    private OnClickListenerImpl1 mHandlerJumpToUrlAndroidViewViewOnClickListener;

    public DrugMonographHeadingTabletBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Fills 8 slots: the root DrugItemView at 0, tagged views at 1 to 5, and the id-mapped
        // views at 6 and 7.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private DrugMonographHeadingTabletBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The order follows the parent constructor's fields, not slot numbers, so header comes
        // from slot 1 and divider from slot 7.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[5]
            , (android.view.View) bindings[7]
            , (android.widget.RelativeLayout) bindings[6]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            );
        // Clears the layout tags that were used during mapping, because the url views reuse their
        // tag to carry the url.
        this.description.setTag(null);
        this.header.setTag(null);
        this.interactions.setTag(null);
        this.drugItem = (com.ralnotor.troposphere.views.DrugItemView) bindings[0];
        this.drugItem.setTag(null);
        this.name.setTag(null);
        this.right.setTag(null);
        setRootTag(root);
        // Queues the first pass, so the 0x4 styling runs once before any variable is set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only 0x4 is set, yet any bit in 0x7 triggers a full read of data and handler.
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

    /**
     * Unlike the phone layout, the controller arrives under BR.handler. Passing it under
     * BR.controller returns false and leaves it unset.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.data == variableId) {
            setData((org.jsonmap.JSONObject) variable);
        }
        else if (BR.handler == variableId) {
            setHandler((com.ralnotor.troposphere.drugmonograph.DrugMonographController) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setData(@Nullable org.jsonmap.JSONObject Data) {
        this.mData = Data;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.data);
        super.requestRebind();
    }
    @Override
    public void setHandler(@Nullable com.ralnotor.troposphere.drugmonograph.DrugMonographController Handler) {
        this.mHandler = Handler;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.handler);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reads and clears the flags under one lock, so a setter that runs during this pass
        // triggers another rebind instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Object dataValueStringBackgroundColor = null;
        org.jsonmap.JSONObject data = mData;
        OnClickListenerImpl1 handlerJumpToUrlAndroidViewViewOnClickListener = null;
        OnClickListenerImpl handlerJumpToInteractionsAndroidViewViewOnClickListener = null;
        java.lang.Object dataUrl = null;
        com.ralnotor.troposphere.drugmonograph.DrugMonographController handler = mHandler;
        boolean dataUrlNotNull = false;

        // Any of the three bits rereads url, so the clickability applied below always follows the
        // current data, even when only the handler changed.
        if ((dirtyFlags & 0x7L) != 0) {

                if ((dirtyFlags & 0x5L) != 0) {
                        // read data.background_color
                        dataValueStringBackgroundColor = (data != null) ? data.get("background_color") : null;
                }
                // read data.url
                dataUrl = (data != null) ? data.get("url") : null;

                if(handler != null) {
                    // read handler::jumpToUrl
                    handlerJumpToUrlAndroidViewViewOnClickListener = (((mHandlerJumpToUrlAndroidViewViewOnClickListener == null) ? (mHandlerJumpToUrlAndroidViewViewOnClickListener = new OnClickListenerImpl1()) : mHandlerJumpToUrlAndroidViewViewOnClickListener).setValue(handler));
                }
                // read data.url != null
                dataUrlNotNull = (dataUrl) != (null);
            // The interactions listener depends only on the handler, so a change to data alone
            // (0x1) leaves it untouched.
            if((dirtyFlags & 0x6L) != 0) {
                if(handler != null) {
                    // read handler::jumpToInteractions
                    handlerJumpToInteractionsAndroidViewViewOnClickListener = (((mHandlerJumpToInteractionsAndroidViewViewOnClickListener == null) ? (mHandlerJumpToInteractionsAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mHandlerJumpToInteractionsAndroidViewViewOnClickListener).setValue(handler));
                }
            }
        }
        // Example: data with no url entry gives dataUrlNotNull false, so the five url views lose
        // focus and get a null tag, and the setOnClick calls below make them non-clickable.
        if ((dirtyFlags & 0x5L) != 0) {

                this.description.setFocusable(dataUrlNotNull);
                this.description.setTag(dataUrl);
                this.header.setFocusable(dataUrlNotNull);
                this.header.setTag(dataUrl);
                this.drugItem.setFocusable(dataUrlNotNull);
                this.drugItem.setTag(dataUrl);
                // The colour is applied to the root DrugItemView; it is null when data or its
                // entry is missing, and a non-String entry throws ClassCastException.
                com.ralnotor.troposphere.utils.BindingAdapters.setBackgroundColor(this.drugItem, "field_heading.background_color", (String) dataValueStringBackgroundColor);
                this.name.setFocusable(dataUrlNotNull);
                this.name.setTag(dataUrl);
                this.right.setFocusable(dataUrlNotNull);
                this.right.setTag(dataUrl);
        }
        // setOnClick sets each view's clickable flag to dataUrlNotNull along with the listener,
        // which stays null when the handler is null.
        if ((dirtyFlags & 0x7L) != 0) {

            ViewBindingAdapter.setOnClick(this.description, handlerJumpToUrlAndroidViewViewOnClickListener, dataUrlNotNull);
            ViewBindingAdapter.setOnClick(this.header, handlerJumpToUrlAndroidViewViewOnClickListener, dataUrlNotNull);
            ViewBindingAdapter.setOnClick(this.drugItem, handlerJumpToUrlAndroidViewViewOnClickListener, dataUrlNotNull);
            ViewBindingAdapter.setOnClick(this.name, handlerJumpToUrlAndroidViewViewOnClickListener, dataUrlNotNull);
            ViewBindingAdapter.setOnClick(this.right, handlerJumpToUrlAndroidViewViewOnClickListener, dataUrlNotNull);
        }
        // Runs only on a pass that follows invalidateAll; the keys are passed to BindingAdapters
        // as configuration names.
        if ((dirtyFlags & 0x4L) != 0) {

            com.ralnotor.troposphere.utils.BindingAdapters.setConfigTopMargin(this.header, "graphic_defines.heading_deatails_offset");
            com.ralnotor.troposphere.utils.BindingAdapters.setBackgroundFromFriendlyName(this.interactions, "interactions_icon", false);
        }
        // Example: flags 0x2 from setHandler(null) pass a null listener here and remove the
        // interactions click handler, while flags 0x1 skip this block.
        if ((dirtyFlags & 0x6L) != 0) {

            this.interactions.setOnClickListener(handlerJumpToInteractionsAndroidViewViewOnClickListener);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl1 implements android.view.View.OnClickListener{
        private com.ralnotor.troposphere.drugmonograph.DrugMonographController value;
        /**
         * Reuses the cached stub for the current handler; a null handler yields no listener.
         */
        public OnClickListenerImpl1 setValue(com.ralnotor.troposphere.drugmonograph.DrugMonographController value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            // Forwards the clicked view to the handler that was bound at the last executeBindings.
            this.value.jumpToUrl(view);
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
            this.value.jumpToInteractions(view);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
