/*
 * Callback through which MenuSheetFragment passes on the clicked view.
 */
package com.dalvevan.telecardian.client.views.ui.main;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view);
}
