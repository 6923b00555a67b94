/*
 * CoordinatorLayout behavior for a backdrop view behind a bottom sheet. It depends on any
 * NestedScrollView that carries a BottomSheetBehavior. It hides the backdrop while the sheet is at
 * or below its peek height and otherwise fades it in as the sheet rises. Clicks on the backdrop
 * change the sheet's state. Each helper looks up the sheet's behavior by scanning the parent's
 * children when the WeakReference is unset or cleared. onLayoutChild sets up the backdrop once.
 */
package com.velnenex.custombottomsheetbehavior;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.dalvevan.telecardian.client.R;

import java.lang.ref.WeakReference;

public class BackdropBottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior {

    /**
     * Weakly held, so once the sheet's behavior is collected the next helper call scans again.
     */
    private WeakReference bottomSheetRef;
    private boolean expandOnClick;
    private boolean backdropSetUp;

    public BackdropBottomSheetBehavior(Context context,
                                       AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BackdropBottomSheetBehavior);
        // Without the attribute the flag is false, so clicks collapse the sheet.
        setExpandOnClick(a.getBoolean(
                12, false
        ));
        a.recycle();
    }

    /**
     * Takes the first NestedScrollView for which BottomSheetBehavior.from succeeds; from throws
     * IllegalArgumentException for a view without that behavior, so such views are skipped.
     */
    private void findBottomSheet(CoordinatorLayout parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof NestedScrollView) {
                try {
                    BottomSheetBehavior bsb =
                            BottomSheetBehavior.from(child);
                    bottomSheetRef = new WeakReference(bsb);
                    return;
                } catch (IllegalArgumentException e) {
                    continue;
                }
            }
        }
    }

    // Share of the dependency raised above the bottom sheet's peek height, used as the backdrop's alpha
    private float computeSlideOffset(CoordinatorLayout parent,
                                     View dependency) {
        if (bottomSheetRef == null) {
            findBottomSheet(parent);
        } else if (bottomSheetRef.get() == null) {
            findBottomSheet(parent);
        }
        // Example: with height 1000, Y 600 and peek 200, the visible part is 400 and the result is
        // (400 - 200) / 1000 = 0.2; at Y 800 it is 0, and at Y 0 it is 0.8.
        float dependencyHeight = dependency.getHeight() - dependency.getY();
        int peekHeight = ((BottomSheetBehavior) bottomSheetRef.get()).getPeekHeight();
        return (dependencyHeight - peekHeight) / ((float) dependency.getHeight());
    }

    private void setupBackdrop(CoordinatorLayout parent, View backDrop) {
        backdropSetUp = true;
        // The backdrop starts invisible until the sheet's first move sets its visibility and
        // alpha.
        backDrop.setVisibility(View.INVISIBLE);
        backDrop.setOnClickListener(view -> onBackdropClick(parent, view));
    }

    private boolean isPeekOverlapped(CoordinatorLayout parent, View dependency) {
        if (bottomSheetRef == null) {
            findBottomSheet(parent);
        } else if (bottomSheetRef.get() == null) {
            findBottomSheet(parent);
        }
        // Uses the same measure as computeSlideOffset, so the backdrop is hidden exactly when that
        // offset is 0 or below, given a positive height.
        return (dependency.getHeight() - dependency.getY()) <=
                ((BottomSheetBehavior) bottomSheetRef.get()).getPeekHeight();
    }

    private void onBackdropClick(CoordinatorLayout parent, View view) {
        toggleBottomSheet(parent);
    }

    private void toggleBottomSheet(CoordinatorLayout parent) {
        if (bottomSheetRef == null) {
            findBottomSheet(parent);
        } else if (bottomSheetRef.get() == null) {
            findBottomSheet(parent);
        }
        // When the flag is set, a backdrop click moves the sheet to STATE_EXPANDED; otherwise it
        // moves it to STATE_COLLAPSED.
        if (expandOnClick) {
            ((BottomSheetBehavior) bottomSheetRef.get())
                    .setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            ((BottomSheetBehavior) bottomSheetRef.get())
                    .setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    private void setExpandOnClick(boolean expandOnClick) {
        this.expandOnClick = expandOnClick;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent,
                                   View child, View dependency) {
        // Only a NestedScrollView with a BottomSheetBehavior counts as a dependency; any other
        // view type is ignored, even one with that behavior.
        if (dependency instanceof NestedScrollView) {
            try {
                BottomSheetBehavior.from(dependency);
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent,
                                   View child, View dependency) {
        // Runs each time the sheet moves, so both visibility and alpha follow its current
        // position.
        child.setVisibility(
                isPeekOverlapped(parent, dependency) ? View.INVISIBLE : View.VISIBLE
        );
        child.setAlpha(computeSlideOffset(parent, dependency));
        // False because the child's size and position are not changed here.
        return false;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent,
                                      View child, int layoutDirection) {
        // The flag makes setup run only on the first layout pass; later passes keep the listener
        // already set.
        if (!backdropSetUp) {
            setupBackdrop(parent, child);
        }
        // False lets the CoordinatorLayout lay out the child in its usual way.
        return false;
    }
}
