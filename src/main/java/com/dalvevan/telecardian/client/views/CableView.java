/*
 * Frame layout that draws a cable's electrode connector layout. showCable maps the cable's code to
 * one of three layouts through setCodingStandard, which swaps out any earlier layout and looks up
 * the electrode text views again. It then adjusts those views for the code by relabelling, hiding
 * or whitening them. Each mapped code inflates a fresh layout, so changes made for one cable do
 * not carry over to the next.
 */
package com.dalvevan.telecardian.client.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.models.Cable;

public class CableView extends FrameLayout {

    /**
     * Reassigned after every layout swap, so these point into the currently inflated layout.
     */
    TextView leftArm;
    TextView leftLeg;
    TextView rightArm;
    TextView common;
    TextView lead1;
    TextView lead2;
    TextView lead3;
    TextView lead4;
    TextView lead5;
    TextView lead6;

    private View codingView;

    public CableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreview();
    }

    private void initPreview() {
        // Only inside the layout editor is a sample cable shown, so the preview is not empty; at
        // run time nothing is inflated until showCable is called.
        if (isInEditMode()) {
            showCable(Cable.CABLE_10A, 0);
        }
    }

    // 1 - AHA, 2 - IEC, 3 - DIN layout; any other value shows no layout
    private void setCodingStandard(int cableType) {
        // The old layout is removed first so only one layout is ever a child; the value 0 leaves
        // the view with no layout at all.
        if (codingView != null) {
            removeView(codingView);
            codingView = null;
        }
        switch (cableType) {
            case 1:
                codingView = inflate(getContext(), R.layout.cable_aha, null);
                addView(codingView);
                break;
            case 2:
                codingView = inflate(getContext(), R.layout.cable_iec, null);
                addView(codingView);
                break;
            case 3:
                codingView = inflate(getContext(), R.layout.cable_din, null);
                addView(codingView);
                break;
        }
        // Runs after every switch, including 0, so the fields match the current children; with no
        // layout the lookups find nothing.
        rightArm = findViewById(R.id.right_arm);
        leftArm = findViewById(R.id.left_arm);
        leftLeg = findViewById(R.id.left_leg);
        common = findViewById(R.id.common);
        lead1 = findViewById(R.id.lead1);
        lead2 = findViewById(R.id.lead2);
        lead3 = findViewById(R.id.lead3);
        lead4 = findViewById(R.id.lead4);
        lead5 = findViewById(R.id.lead5);
        lead6 = findViewById(R.id.lead6);
    }

    // cableCode is the cable's mCode
    public void showCable(Cable cable, int serialId) {
        // A null cable counts as code 0 and clears the view. Codes absent from both switches, such
        // as 7 or 24, change nothing, so the previous cable's layout and adjustments stay on
        // screen.
        int cableCode = cable != null ? cable.mCode : 0;
        switch (cableCode) {
            case 0:
                setCodingStandard(0);
                break;
            case 1:
            case 3:
            case 5:
            case 9:
            case 11:
            case 14:
            case 16:
            case 20:
            case 22:
                setCodingStandard(1);
                break;
            case 2:
            case 4:
            case 6:
            case 10:
            case 12:
            case 15:
            case 17:
            case 21:
            case 23:
                setCodingStandard(2);
                break;
            case 13:
            case 18:
            case 19:
                setCodingStandard(3);
                break;
        }
        // Assumes the matching layout was just inflated by the first switch. Each AHA/IEC code
        // pair (1/2, 3/4, 9/10, 11/12, 14/15, 16/17, 20/21, 22/23) gets the same changes apart
        // from labels or colours; codes 5 and 6 show their layout unchanged.
        switch (cableCode) {
            default:
                break;
            case 1:
                // Single-lead codes 1 and 2 relabel lead1 and hide the other five leads.
                lead1.setText("V");
                lead2.setVisibility(GONE);
                lead3.setVisibility(GONE);
                lead4.setVisibility(GONE);
                lead5.setVisibility(GONE);
                lead6.setVisibility(GONE);
                break;
            case 2:
                lead1.setText("C");
                lead2.setVisibility(GONE);
                lead3.setVisibility(GONE);
                lead4.setVisibility(GONE);
                lead5.setVisibility(GONE);
                lead6.setVisibility(GONE);
                break;
            case 3:
            case 4:
                // Giving the text and the background the same white blanks these three leads while
                // they keep their space in the layout, unlike GONE.
                lead2.setBackgroundColor(Color.WHITE);
                lead2.setTextColor(Color.WHITE);
                lead3.setBackgroundColor(Color.WHITE);
                lead3.setTextColor(Color.WHITE);
                lead6.setBackgroundColor(Color.WHITE);
                lead6.setTextColor(Color.WHITE);
                break;
            case 14:
                leftArm.setText("LA/+");
                rightArm.setText("RA/-");
                leftLeg.setVisibility(GONE);
                common.setVisibility(GONE);
                lead1.setVisibility(GONE);
                lead2.setVisibility(GONE);
                lead3.setVisibility(GONE);
                lead4.setVisibility(GONE);
                lead5.setVisibility(GONE);
                lead6.setVisibility(GONE);
                break;
            // Codes 16 and 17 have no break and fall through: they hide common, then share the
            // branch for 9 and 10 that hides all six leads.
            case 16:
            case 17:
                common.setVisibility(GONE);
            case 9:
            case 10:
                lead1.setVisibility(GONE);
                lead2.setVisibility(GONE);
                lead3.setVisibility(GONE);
                lead4.setVisibility(GONE);
                lead5.setVisibility(GONE);
                lead6.setVisibility(GONE);
                break;
            case 15:
                leftArm.setText("L/+");
                rightArm.setText("R/-");
                leftLeg.setVisibility(GONE);
                common.setVisibility(GONE);
                lead1.setVisibility(GONE);
                lead2.setVisibility(GONE);
                lead3.setVisibility(GONE);
                lead4.setVisibility(GONE);
                lead5.setVisibility(GONE);
                lead6.setVisibility(GONE);
                break;
            case 13:
                leftLeg.setVisibility(GONE);
                break;
            case 18:
                leftArm.setText("L");
                rightArm.setText("R");
                leftLeg.setVisibility(GONE);
                break;
            case 19:
                leftArm.setText("L");
                rightArm.setText("R");
                // The right arm label is set and then hidden, so only the left arm view shows an L
                // label.
                rightArm.setVisibility(GONE);
                break;
            case 20:
                leftArm.setText("Ch2-");
                rightArm.setText("Ch1-");
                leftLeg.setText("Ch1+");
                common.setText("COM");
                lead1.setText("Ch2+");
                lead2.setVisibility(GONE);
                lead3.setVisibility(GONE);
                lead4.setVisibility(GONE);
                lead5.setVisibility(GONE);
                lead6.setVisibility(GONE);
                break;
            case 21:
                leftArm.setText("Ch2-");
                rightArm.setText("Ch1-");
                leftLeg.setText("Ch1+");
                common.setText("COM");
                lead1.setText("Ch2+");
                // Code 21 matches 20 except that lead1 gets a white box with black text; 23
                // differs from 22 in the same way.
                lead1.setBackgroundColor(Color.WHITE);
                lead1.setTextColor(Color.BLACK);
                lead2.setVisibility(GONE);
                lead3.setVisibility(GONE);
                lead4.setVisibility(GONE);
                lead5.setVisibility(GONE);
                lead6.setVisibility(GONE);
                break;
            case 22:
                leftArm.setText("Ch3+");
                rightArm.setText("Ch-");
                leftLeg.setText("Ch1+");
                lead1.setText("Ch2+");
                lead2.setVisibility(GONE);
                lead3.setVisibility(GONE);
                lead4.setVisibility(GONE);
                lead5.setVisibility(GONE);
                lead6.setVisibility(GONE);
                break;
            case 23:
                leftArm.setText("Ch3+");
                rightArm.setText("Ch-");
                leftLeg.setText("Ch1+");
                lead1.setText("Ch2+");
                lead1.setBackgroundColor(Color.WHITE);
                lead1.setTextColor(Color.BLACK);
                lead2.setVisibility(GONE);
                lead3.setVisibility(GONE);
                lead4.setVisibility(GONE);
                lead5.setVisibility(GONE);
                lead6.setVisibility(GONE);
                break;
            case 11:
                // The serial id decides which view is dropped: one specific id hides the left arm
                // view and any other id hides common. The left arm text is set afterward either
                // way, even when that view is hidden.
                if (serialId == 60070) {
                    leftArm.setVisibility(GONE);
                } else {
                    common.setVisibility(GONE);
                }
                leftArm.setText("LA/RL");
                rightArm.setText("RA/-");
                leftLeg.setText("LL/+");
                lead1.setVisibility(GONE);
                lead2.setVisibility(GONE);
                lead3.setVisibility(GONE);
                lead4.setVisibility(GONE);
                lead5.setVisibility(GONE);
                lead6.setVisibility(GONE);
                break;
            case 12:
                if (serialId == 60070) {
                    leftArm.setVisibility(GONE);
                } else {
                    common.setVisibility(GONE);
                }
                leftArm.setText("L/N");
                rightArm.setText("R/-");
                leftLeg.setText("F/+");
                lead1.setVisibility(GONE);
                lead2.setVisibility(GONE);
                lead3.setVisibility(GONE);
                lead4.setVisibility(GONE);
                lead5.setVisibility(GONE);
                lead6.setVisibility(GONE);
                break;
        }
    }

}
