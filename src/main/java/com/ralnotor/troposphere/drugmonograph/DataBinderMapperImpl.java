/*
 * Turns a layout id and an inflated root view into the generated binding for one of the three
 * monograph heading layouts. getDataBinder first maps the resource id to a private code (0 when
 * the layout is not one of these three). It then checks the root's tag against the exact
 * "layout/<name>_0" string before constructing the Impl, so a known layout with a missing or
 * mismatched tag throws. getLayoutId runs the reverse lookup from tag to resource id, and
 * convertBrIdToString names bindable variable ids. collectDependencies adds the base adapters
 * mapper as a dependency.
 */
package com.ralnotor.troposphere.drugmonograph;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.drugmonograph.databinding.DrugMonographHeadingImageBindingImpl;
import com.ralnotor.troposphere.drugmonograph.databinding.DrugMonographHeadingPhoneBindingImpl;
import com.ralnotor.troposphere.drugmonograph.databinding.DrugMonographHeadingTabletBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Maps this module's data-bound layouts (the monograph headings) to their binding classes.
 * Layouts it does not know get null, leaving them to the other mappers.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Private switch codes; any value above 0 marks one of this module's layouts.
   */
  private static final int LAYOUT_DRUGMONOGRAPHHEADINGIMAGE = 1;
  private static final int LAYOUT_DRUGMONOGRAPHHEADINGPHONE = 2;
  private static final int LAYOUT_DRUGMONOGRAPHHEADINGTABLET = 3;
  /** Internal codes start at 1: SparseIntArray.get returns 0 for a layout of another module. */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);
  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.drug_monograph_heading_image, LAYOUT_DRUGMONOGRAPHHEADINGIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.drug_monograph_heading_phone, LAYOUT_DRUGMONOGRAPHHEADINGPHONE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.drug_monograph_heading_tablet, LAYOUT_DRUGMONOGRAPHHEADINGTABLET);
  }
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case accepts only its one exact tag, so a view of another layout passed under this id
      // throws instead of receiving a binding of the wrong shape.
      switch(localizedLayoutId) {
        case  LAYOUT_DRUGMONOGRAPHHEADINGIMAGE: {
          if ("layout/drug_monograph_heading_image_0".equals(tag)) {
            return new DrugMonographHeadingImageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for drug_monograph_heading_image is invalid. Received: " + tag);
        }
        case  LAYOUT_DRUGMONOGRAPHHEADINGPHONE: {
          if ("layout/drug_monograph_heading_phone_0".equals(tag)) {
            return new DrugMonographHeadingPhoneBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for drug_monograph_heading_phone is invalid. Received: " + tag);
        }
        case  LAYOUT_DRUGMONOGRAPHHEADINGTABLET: {
          if ("layout/drug_monograph_heading_tablet_0".equals(tag)) {
            return new DrugMonographHeadingTabletBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for drug_monograph_heading_tablet is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }
  /** None of these layouts has a merge root, so several root views never map here. */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null;
  }
  @Override
  public int getLayoutId(String tag) {
    // Null and unknown tags both give 0, the same not-found value INTERNAL_LAYOUT_ID_LOOKUP uses.
    Integer tmpVal = tag == null ? null : InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }
  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for any id outside the 13 entries.
    return InnerBrLookup.sKeys.get(localId);
  }
  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // Returned as a dependency so the base adapters library's mapper is registered alongside this
    // one.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
  /**
   * Keeping the table in a nested class means it is built only when convertBrIdToString first
   * touches it.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(13);
    static {
      sKeys.put(BR._all, "_all");
      sKeys.put(BR.bulletMargin, "bulletMargin");
      sKeys.put(BR.color, "color");
      sKeys.put(BR.content, "content");
      sKeys.put(BR.controller, "controller");
      sKeys.put(BR.data, "data");
      sKeys.put(BR.handler, "handler");
      sKeys.put(BR.hasKeyboard, "hasKeyboard");
      sKeys.put(BR.item, "item");
      sKeys.put(BR.note, "note");
      sKeys.put(BR.title, "title");
      sKeys.put(BR.url, "url");
      sKeys.put(BR.view, "view");
    }
  }
  /**
   * Reverse of INTERNAL_LAYOUT_ID_LOOKUP, keyed by root tag; as a nested class it is built on the
   * first getLayoutId call.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(3);
    static {
      sKeys.put("layout/drug_monograph_heading_image_0", R.layout.drug_monograph_heading_image);
      sKeys.put("layout/drug_monograph_heading_phone_0", R.layout.drug_monograph_heading_phone);
      sKeys.put("layout/drug_monograph_heading_tablet_0", R.layout.drug_monograph_heading_tablet);
    }
  }
}
