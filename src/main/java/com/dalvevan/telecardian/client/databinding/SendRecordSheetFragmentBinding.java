/*
 * Declares the abstract data-binding type for the send_record_sheet_fragment layout. It exposes
 * five text views and a protected click listener field, which a concrete subclass stores in
 * setClickListener. Both inflate overloads end in ViewDataBinding.inflateInternal with this layout
 * id, which creates and returns the concrete binding for that layout.
 */
package com.dalvevan.telecardian.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingUtil;

import com.dalvevan.telecardian.client.R;

/**
 * Binding for send_record_sheet_fragment. The single click listener is applied to all five text
 * views.
 */
public abstract class SendRecordSheetFragmentBinding extends ViewDataBinding {
  public final TextView firstText;

  public final TextView fourthText;

  public final TextView secondText;

  public final TextView thirdText;

  public final TextView openFaz;

  /**
   * Holds the last listener passed to setClickListener. The subclass reads it when bindings run.
   */
  protected View.OnClickListener mClickListener;

  protected SendRecordSheetFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView firstText, TextView secondText, TextView thirdText, TextView fourthText, TextView openFaz) {
    super(_bindingComponent, _root, _localFieldCount);
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
    this.fourthText = fourthText;
    this.openFaz = openFaz;
  }

  public abstract void setClickListener(View.OnClickListener clickListener);

  public static SendRecordSheetFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot) {
    DataBindingUtil.getDefaultComponent();
    return inflate(inflater, root, attachToRoot, null);
  }

  /**
   * component is handed to inflateInternal as the binding component. The three-argument overload
   * passes null here.
   */
  public static SendRecordSheetFragmentBinding inflate(LayoutInflater inflater,
      ViewGroup root, boolean attachToRoot, Object component) {
    return ViewDataBinding.<SendRecordSheetFragmentBinding>inflateInternal(inflater, R.layout.send_record_sheet_fragment, root, attachToRoot, component);
  }
}
