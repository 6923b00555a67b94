/*
 * Maps layout resource ids and root view tags to the generated binding classes for three layouts,
 * and binding variable ids to their names. getDataBinder turns the resource id into a local
 * constant through layoutIds, then checks the root view's tag against the expected
 * "layout/<name>_0" string before building the binding. getLayoutId goes the other way, from tag
 * to resource id, through InnerLayoutIdLookup. collectDependencies lists the library's base
 * adapters mapper alongside this one. All lookup tables are static and filled once by static
 * initializers.
 */
package com.dalvevan.telecardian.client;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dalvevan.telecardian.client.databinding.PatientInfoEditFragmentBindingImpl;
import com.dalvevan.telecardian.client.databinding.SendRecordSheetFragmentBindingImpl;
import com.dalvevan.telecardian.client.databinding.ShareRecordSheetFragmentBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 can mean
   * "layout not handled here".
   */
  private static final int LAYOUT_PATIENTINFOEDITFRAGMENT = 1;

  private static final int LAYOUT_SENDRECORDSHEETFRAGMENT = 2;

  private static final int LAYOUT_SHARERECORDSHEETFRAGMENT = 3;

  /**
   * Resource id to local constant; sized for exactly the three layouts put below.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(3);

  static {
    layoutIds.put(R.layout.patient_info_edit_fragment, LAYOUT_PATIENTINFOEDITFRAGMENT);
    layoutIds.put(R.layout.send_record_sheet_fragment, LAYOUT_SENDRECORDSHEETFRAGMENT);
    layoutIds.put(R.layout.share_record_sheet_fragment, LAYOUT_SHARERECORDSHEETFRAGMENT);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    List<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    // For example, a layout id not in the table gives 0, which skips the switch and returns null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // The layout id has already matched here, so a null tag is treated as an error rather than
      // as a miss.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_PATIENTINFOEDITFRAGMENT: {
          // Only the "_0" tag of each layout is accepted; any other tag throws and quotes the
          // received value in the message.
          if ("layout/patient_info_edit_fragment_0".equals(tag)) {
            return new PatientInfoEditFragmentBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for patient_info_edit_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_SENDRECORDSHEETFRAGMENT: {
          if ("layout/send_record_sheet_fragment_0".equals(tag)) {
            return new SendRecordSheetFragmentBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for send_record_sheet_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_SHARERECORDSHEETFRAGMENT: {
          if ("layout/share_record_sheet_fragment_0".equals(tag)) {
            return new ShareRecordSheetFragmentBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for share_record_sheet_fragment is invalid. Received: " + tag);
        }
      }
    }
    // Null means this mapper does not know the layout.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // In this multi-root overload a matched layout only gets its first view's tag checked; none of
    // the three layouts is built from a view array, so the result is null or an exception.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // Both a null tag and an unmapped tag give 0.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for a missing key, so any id outside 0 to 6 gives null.
    return InnerBrLookup.sKeys.get(localId);
  }

  /**
   * Holder class: its map is built the first time getLayoutId reads it, not when the outer class
   * loads.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);

    static {
      sKeys.put("layout/patient_info_edit_fragment_0", R.layout.patient_info_edit_fragment);
      sKeys.put("layout/send_record_sheet_fragment_0", R.layout.send_record_sheet_fragment);
      sKeys.put("layout/share_record_sheet_fragment_0", R.layout.share_record_sheet_fragment);
    }
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(7);

    static {
      // Names and values match the BR constants one to one.
      sKeys.put(0, "_all");
      sKeys.put(1, "birthDateError");
      sKeys.put(2, "handler");
      sKeys.put(3, "heightError");
      sKeys.put(4, "model");
      sKeys.put(5, "nameError");
      sKeys.put(6, "weightError");
    }
  }
}
