/*
 * Maps this module's one data-bound layout, wide_search_edit, to its binding class. It also
 * converts between that layout's view tag and its resource id, and turns binding id 0 into the
 * name "_all". collectDependencies lists the base adapters mapper and the app module's mapper
 * alongside this one. Every lookup for a layout outside this module yields null or 0.
 */
package com.ralnotor.troposphere.actionbar;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.actionbar.databinding.WideSearchEditBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_WIDESEARCHEDIT = 1;

  /**
   * Converts resource layout ids into the local constants used by the switch statements.
   * SparseIntArray.get returns 0 for an unknown id, which is why callers test for a value greater
   * than 0.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.ralnotor.troposphere.actionbar.R.layout.wide_search_edit, LAYOUT_WIDESEARCHEDIT);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_WIDESEARCHEDIT: {
          // Only the "_0" tag variant is accepted; a known layout with any other tag throws
          // instead of returning null.
          if ("layout/wide_search_edit_0".equals(tag)) {
            return new WideSearchEditBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for wide_search_edit is invalid. Received: " + tag);
        }
      }
    }
    // Unknown layout ids fall through to null, which lets other mappers handle them.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // No layout here is listed for multi-root binding, so the switch below is empty and a known
    // layout also reaches null after the tag check.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag is reported as 0, the same result as an unknown tag.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id other than 0.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.DataBinderMapperImpl());
    return result;
  }

  /**
   * The lookup tables sit in nested holder classes, so each static block runs only on the first
   * access to that table.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(1);

    static {
      sKeys.put("layout/wide_search_edit_0", com.ralnotor.troposphere.actionbar.R.layout.wide_search_edit);
    }
  }
}
