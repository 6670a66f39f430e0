package com.ralnotor.troposphere.troponotes.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.TropoNotesController;
import com.ralnotor.troposphere.troponotes.model.SortingItem;

/**
 * Base binding for the sorting_item layout. It exposes four views and holds the bulletMargin,
 * controller and item variables. The setters are abstract, so how a change reaches the views is
 * left to the implementing class.
 */
public abstract class SortingItemBinding extends ViewDataBinding {

    @NonNull
    public final ImageView arrow;

    @NonNull
    public final ImageView bullet;

    @NonNull
    public final View divider;

    @NonNull
    public final TextView text;

    @Bindable
    protected Integer mBulletMargin;

    @Bindable
    protected TropoNotesController mController;

    @Bindable
    protected SortingItem mItem;

    /**
     * _localFieldCount is the number of observables the implementation may register. The view
     * references come from the inflated layout and are never null.
     */
    protected SortingItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ImageView arrow, ImageView bullet, View divider, TextView text) {
        super(_bindingComponent, _root, _localFieldCount);
        this.arrow = arrow;
        this.bullet = bullet;
        this.divider = divider;
        this.text = text;
    }

    public abstract void setBulletMargin(@Nullable Integer bulletMargin);

    /**
     * Gets the controller.
     */
    @Nullable
    public TropoNotesController getController() {
        return mController;
    }

    /**
     * Sets the controller.
     * 
     * @param controller
     *            The controller.
     */
    public abstract void setController(@Nullable TropoNotesController controller);

    /**
     * Gets the bulletMargin.
     */
    @Nullable
    public Integer getBulletMargin() {
        // Returns the last value set, or null if none has been set yet.
        return mBulletMargin;
    }

    /**
     * Gets the item.
     */
    @Nullable
    public SortingItem getItem() {
        return mItem;
    }

    /**
     * Sets the item.
     * 
     * @param item
     *            The item.
     */
    public abstract void setItem(@Nullable SortingItem item);

    /**
     * Inflates the view hierarchy represented by the specified XML layout resource file,
     * and binds an instance of <code>SortingItemBinding</code> to it.
     * 
     * @param inflater
     *        The LayoutInflater to use when inflating the view.
     *        
     * @return An instance of <code>SortingItemBinding</code> that represents the
     *         inflated view hierarchy.
     */
    public static SortingItemBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout params from the XML are not resolved against one, and
        // the view is not attached anywhere.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates the view hierarchy represented by the specified XML layout resource file,
     * and binds an instance of <code>SortingItemBinding</code> to it.
     * 
     * @param inflater
     *        The LayoutInflater to use when inflating the view.
     *        
     * @param bindingComponent
     *        The DataBindingComponent or null.
     *        
     * @return An instance of <code>SortingItemBinding</code> that represents the
     *         inflated view hierarchy.
     */
    @NonNull
    @Deprecated
    public static SortingItemBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable Object bindingComponent
    ) {
        // These overloads take the binding component as a plain Object and are deprecated in
        // favour of the ones without it.
        return (SortingItemBinding)ViewDataBinding.<SortingItemBinding>inflateInternal(
            inflater, com.ralnotor.troposphere.troponotes.R.layout.sorting_item, null, false,
                bindingComponent);
    }

    /**
     * Inflates the view hierarchy represented by the specified XML layout resource file,
     * and binds an instance of <code>SortingItemBinding</code> to it.
     * 
     * @param inflater
     *        The LayoutInflater to use when inflating the view.
     *        
     * @param root
     *        The root view to attach the inflated view hierarchy.
     * 
     * @param attachToRoot
     *        Whether the inflated view hierarchy should be attached to the view hierarchy
     *        specified in <code>root</code>. If <code>false</code>, the inflated view hierarchy
     *        will not be attached anywhere.
     *        
     * @return An instance of <code>SortingItemBinding</code> that represents the
     *         inflated view hierarchy.
     */
    public static SortingItemBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup root,
        boolean attachToRoot
    ) {
        // For list rows, pass the target parent with attachToRoot false so the root's layout
        // params apply without attaching the view.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates the view hierarchy represented by the specified XML layout resource file,
     * and binds an instance of <code>SortingItemBinding</code> to it.
     * 
     * @param inflater
     *        The LayoutInflater to use when inflating the view.
     *        
     * @param root
     *        The root view to attach the inflated view hierarchy.
     * 
     * @param attachToRoot
     *        Whether the inflated view hierarchy should be attached to the view hierarchy
     *        specified in <code>root</code>. If <code>false</code>, the inflated view hierarchy
     *        will not be attached anywhere.
     *        
     * @param bindingComponent
     *        The DataBindingComponent or null.
     *        
     * @return An instance of <code>SortingItemBinding</code> that represents the
     *         inflated view hierarchy.
     */
    @NonNull
    @Deprecated
    public static SortingItemBinding inflate(
        @NonNull LayoutInflater inflater,
        @Nullable ViewGroup root,
        boolean attachToRoot,
        @Nullable Object bindingComponent
    ) {
        return (SortingItemBinding)ViewDataBinding.<SortingItemBinding>inflateInternal(
            inflater, com.ralnotor.troposphere.troponotes.R.layout.sorting_item, root,
                attachToRoot, bindingComponent);
    }

    /**
     * Binds an instance of <code>SortingItemBinding</code> to an already inflated view.
     * 
     * @param view
     *        An already inflated view.
     *        
     * @return An instance of <code>SortingItemBinding</code> that represents the
     *         inflated view hierarchy.
     */
    public static SortingItemBinding bind(@NonNull View view) {
        // The view must be the root of a sorting_item inflation, since the binding is looked up by
        // that layout id.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Binds an instance of <code>SortingItemBinding</code> to an already inflated view.
     * 
     * @param view
     *        An already inflated view.
     *        
     * @param bindingComponent
     *        The DataBindingComponent or null.
     * 
     * @return An instance of <code>SortingItemBinding</code> that represents the
     *         inflated view hierarchy.
     */
    @NonNull
    @Deprecated
    public static SortingItemBinding bind(
        @NonNull View view,
        @Nullable Object bindingComponent
    ) {
        return (SortingItemBinding)ViewDataBinding.<SortingItemBinding>bind(
            bindingComponent, view,
                com.ralnotor.troposphere.troponotes.R.layout.sorting_item);
    }
}
