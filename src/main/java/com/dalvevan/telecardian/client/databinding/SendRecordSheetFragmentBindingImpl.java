/*
 * Implements the send-sheet binding. The constructor collects six views from the inflated layout
 * into slots, hands the five text views to the base class, clears their tags and schedules a first
 * bind. State lives in mDirtyFlags, guarded by synchronizing on this: setClickListener sets bit
 * 0x1 and invalidateAll sets 0x2. executeBindings takes and clears those bits, then wraps the
 * current listener in one reusable OnClickListenerImpl and sets it on all five text views, or
 * clears their listeners when none is set.
 */
package com.dalvevan.telecardian.client.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

public class SendRecordSheetFragmentBindingImpl extends SendRecordSheetFragmentBinding {

    /**
     * Null means mapBindings gets no table of views to find by id.
     */
    private static final SparseIntArray sViewsWithIds = null;
    // views
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    // variables
    private OnClickListenerImpl mClickListenerImpl;

    public SendRecordSheetFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 6 is the slot count: the root at slot 0 and the five text views in slots 1 to 5.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
    }
    /**
     * The binding slots do not follow field order. Slot 0 is the root, firstText is slot 4,
     * secondText slot 2, thirdText slot 3, fourthText slot 1 and openFaz slot 5. Reordering these casts swaps the
     * views.
     */
    private SendRecordSheetFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[5]
            );
        // The tags used to locate these views during mapping are cleared once the views are held
        // in fields.
        this.firstText.setTag(null);
        this.fourthText.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.secondText.setTag(null);
        this.thirdText.setTag(null);
        this.openFaz.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized(this) {
                // Assigning rather than OR-ing replaces any pending bits. 0x2 alone still passes
                // the 0x3 mask in executeBindings, so the listener is reapplied.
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
    public void setClickListener(android.view.View.OnClickListener ClickListener) {
        // The field is written before the flag is raised, so a rebind triggered by requestRebind
        // reads the new listener.
        this.mClickListener = ClickListener;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (the local field count is 0), so there is nothing to
        // handle and the result is always false.
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and zeroed under the lock. A setClickListener call during binding
        // therefore sets a fresh bit and causes another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.view.View.OnClickListener androidViewViewOnClickListenerClickListener = mClickListener;
        android.view.View.OnClickListener androidViewViewOnClickListenerAndroidIoFileCharObject = null;

        // Example: after setClickListener alone, dirtyFlags is 0x1, and 0x1 & 0x3 = 1. After
        // construction it is 0x2. In either case the listeners are reassigned.
        if ((dirtyFlags & 0x3L) != 0) {
                if (androidViewViewOnClickListenerClickListener != null) {
                    // One wrapper is created lazily and reused, and setListener returns it for a
                    // non-null listener. With a null listener the local stays null, and the views
                    // below get their click listeners cleared.
                    androidViewViewOnClickListenerAndroidIoFileCharObject = (((mClickListenerImpl == null) ? (mClickListenerImpl = new OnClickListenerImpl()) : mClickListenerImpl).setListener(androidViewViewOnClickListenerClickListener));
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            this.firstText.setOnClickListener(androidViewViewOnClickListenerAndroidIoFileCharObject);
            this.fourthText.setOnClickListener(androidViewViewOnClickListenerAndroidIoFileCharObject);
            this.secondText.setOnClickListener(androidViewViewOnClickListenerAndroidIoFileCharObject);
            this.thirdText.setOnClickListener(androidViewViewOnClickListenerAndroidIoFileCharObject);
            this.openFaz.setOnClickListener(androidViewViewOnClickListenerAndroidIoFileCharObject);
        }
    }
    // Listener Stub Implementations
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private android.view.View.OnClickListener value;
        public OnClickListenerImpl setListener(android.view.View.OnClickListener value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // value is set from a non-null listener in executeBindings before this wrapper is
            // handed to any view.
            this.value.onClick(arg0);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): clickListener
        flag 1 (0x2L): null
    flag mapping end*/
}
