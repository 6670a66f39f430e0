/*
 * Binds one note row. The five variables (content, handler, url, color, title) are each stored by
 * a setter that sets one bit in a dirty mask and requests a rebind. executeBindings later reads
 * and clears that mask under the object lock, then pushes only the affected values into the views.
 * The handler supplies both the row click listener and the fonts reached through its mod. The row
 * root's tag carries the url, and the bullet color depends on both color and content. One extra
 * bit, set by invalidateAll, forces every view update at once.
 */
package com.ralnotor.troposphere.troponotes.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.ralnotor.troposphere.troponotes.BR;
import com.ralnotor.troposphere.troponotes.BindingsKt;
import com.ralnotor.troposphere.troponotes.Fonts;
import com.ralnotor.troposphere.troponotes.Mod;
import com.ralnotor.troposphere.troponotes.R;
import com.ralnotor.troposphere.troponotes.TropoNotesController;
import com.ralnotor.troposphere.utils.Font;
import com.ralnotor.troposphere.utils.TropoBindingUtilsKt;

public class NoteItemBindingImpl extends NoteItemBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // Views that have ids but no bound values take fixed slots 5 to 8 of the nine-slot
        // bindings array. Slots 0 to 4 hold the root and the four views the binding updates,
        // matching the casts in the private constructor.
        sViewsWithIds.put(R.id.delete_background, 5);
        sViewsWithIds.put(R.id.delete_label, 6);
        sViewsWithIds.put(R.id.view_foreground, 7);
        sViewsWithIds.put(R.id.divider2, 8);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // variables
    @Nullable
    private OnClickListenerImpl mHandlerOnClickListener;

    public NoteItemBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree under root and collects nine views into one array, and
        // the private constructor then casts each slot to its field type.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private NoteItemBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ImageView) bindings[2]
            , (TextView) bindings[1]
            , (TextView) bindings[4]
            , (View) bindings[5]
            , (TextView) bindings[6]
            , (View) bindings[8]
            , (TextView) bindings[3]
            , (ConstraintLayout) bindings[7]
            );
        // The tags used to locate bound views are cleared once the views are captured, which
        // leaves the root tag free for the url written in executeBindings.
        this.bullet.setTag(null);
        this.bulletPositioner.setTag(null);
        this.contentView.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.titleView.setTag(null);
        setRootTag(root);
        // Schedules the first bind, so the views are filled even if no setter is ever called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This is an assignment, not an OR, because one bit is enough. Every mask tested
                // in executeBindings includes 0x20, so this single bit rewrites all views in one
                // pass.
                mDirtyFlags = 0x20L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit means the views are out of date, including a bit a setter left after the
            // last executeBindings.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // An unknown id leaves all state untouched and returns false. A value of the wrong type
        // fails with ClassCastException at the cast.
        boolean variableSet = true;
        if (BR.content == variableId) {
            setContent((java.lang.String) variable);
        }
        else if (BR.handler == variableId) {
            setHandler((com.ralnotor.troposphere.troponotes.TropoNotesController) variable);
        }
        else if (BR.url == variableId) {
            setUrl((java.lang.String) variable);
        }
        else if (BR.color == variableId) {
            setColor((java.lang.String) variable);
        }
        else if (BR.title == variableId) {
            setTitle((java.lang.String) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setContent(@Nullable java.lang.String Content) {
        this.mContent = Content;
        synchronized(this) {
            // Bit 0x1 drives setText on contentView and, together with color, the bullet color.
            // The bit is set under the lock because executeBindings reads and clears the mask
            // there.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.content);
        super.requestRebind();
    }
    @Override
    public void setHandler(@Nullable com.ralnotor.troposphere.troponotes.TropoNotesController Handler) {
        this.mHandler = Handler;
        synchronized(this) {
            // Bit 0x2 triggers the click listener and all three font updates, since both come from
            // the handler.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.handler);
        super.requestRebind();
    }
    @Override
    public void setUrl(@Nullable java.lang.String Url) {
        this.mUrl = Url;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.url);
        super.requestRebind();
    }
    @Override
    public void setColor(@Nullable java.lang.String Color) {
        this.mColor = Color;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(BR.color);
        super.requestRebind();
    }
    @Override
    public void setTitle(@Nullable java.lang.String Title) {
        this.mTitle = Title;
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.title);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound, so a field change never marks this binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The mask is copied and then zeroed under the lock. A setter that runs during the pass
        // sets a fresh bit, so its rebind is not lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String content = mContent;
        com.ralnotor.troposphere.troponotes.TropoNotesController handler = mHandler;
        java.lang.String url = mUrl;
        java.lang.String color = mColor;
        java.lang.String title = mTitle;
        // localize variables for thread safety
        OnClickListenerImpl handlerOnClickListener = null;
        Font handlerModFontsChapterTitle = null;
        Font handlerModFontsText = null;

        // Mask 0x22 means the handler changed or a full invalidation. With a null handler, the
        // listener, mod, fonts and both Font values stay null. The views below then get null
        // fonts, and the root's click listener is removed.
        if ((dirtyFlags & 0x22L) != 0) {
            Mod handlerMod = null;
            // A single OnClickListenerImpl is created lazily and reused across rebinds; setValue
            // only swaps the controller it forwards to.
            if (handler != null) {
                // read handler::onNoteClick
                handlerOnClickListener = ((mHandlerOnClickListener == null) ? (mHandlerOnClickListener = new OnClickListenerImpl()) : mHandlerOnClickListener).setValue(handler);
                // read handler.mod
                handlerMod = handler.getMod();
            }
            Fonts handlerModFonts = null;
            // Each step of handler.mod.fonts is null-checked, so a missing mod or missing fonts
            // leaves both fonts null instead of throwing.
            if (handlerMod != null) {
                // read handler.mod.fonts
                handlerModFonts = handlerMod.getFonts();
            }
            if (handlerModFonts != null) {
                // read handler.mod.fonts.text
                handlerModFontsText = handlerModFonts.getText();
                // read handler.mod.fonts.chapterTitle
                handlerModFontsChapterTitle = handlerModFonts.getChapterTitle();
            }
        }
        // batch finished
        if ((dirtyFlags & 0x29L) != 0) {
            // bindBulletColor(bullet, color, content)
            BindingsKt.bindBulletColor(this.bullet, color, content);
        }
        // bulletPositioner and titleView both take the chapterTitle font, while contentView takes
        // the text font. All three calls pass a null Boolean as the third bindFont argument.
        if ((dirtyFlags & 0x22L) != 0) {
            // bindFont(bulletPositioner, handler.mod.fonts.chapterTitle, null)
            BindingsKt.bindFont(this.bulletPositioner, handlerModFontsChapterTitle, (java.lang.Boolean) null);
            // bindFont(contentView, handler.mod.fonts.text, null)
            BindingsKt.bindFont(this.contentView, handlerModFontsText, (java.lang.Boolean) null);
            this.mboundView0.setOnClickListener(handlerOnClickListener);
            // bindFont(titleView, handler.mod.fonts.chapterTitle, null)
            BindingsKt.bindFont(this.titleView, handlerModFontsChapterTitle, (java.lang.Boolean) null);
        }
        // Example: calling setContent and then setTitle before a frame gives mask 0x11. Since 0x11
        // & 0x29 = 0x1, the bullet color is rebound. Since 0x11 & 0x21 = 0x1, the contentView text
        // is set, and 0x11 & 0x30 = 0x10 sets the title. The 0x22 and 0x24 blocks are skipped.
        if ((dirtyFlags & 0x21L) != 0) {
            TextViewBindingAdapter.setText(this.contentView, content);
        }
        if ((dirtyFlags & 0x24L) != 0) {
            // onNoteClick receives this root view, because the listener is installed on it, so the
            // url stored in its tag travels with each click.
            this.mboundView0.setTag(url);
        }
        if ((dirtyFlags & 0x30L) != 0) {
            // The title goes through setHtmlText rather than the plain setText used for the
            // content.
            TropoBindingUtilsKt.setHtmlText(this.titleView, title);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        /**
         * The controller each click is forwarded to. It is replaced on every bind that has a
         * non-null handler.
         */
        private com.ralnotor.troposphere.troponotes.TropoNotesController value;
        public OnClickListenerImpl setValue(com.ralnotor.troposphere.troponotes.TropoNotesController value) {
            this.value = value;
            // Returning null for a null controller means no listener is installed at all. As a
            // result, onClick only runs while value is non-null.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            value.onNoteClick(arg0);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): content
        flag 1 (0x2L): handler
        flag 2 (0x4L): url
        flag 3 (0x8L): color
        flag 4 (0x10L): title
        flag 5 (0x20L): null
    flag mapping end*/
}
