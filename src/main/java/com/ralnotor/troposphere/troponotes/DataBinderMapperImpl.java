/*
 * Maps layout resources to binding classes for seven layouts and translates ids in both
 * directions. getDataBinder turns a resource id into a local constant from 1 to 7. It then checks
 * that the root view's tag is the expected "layout/<name>_0" string and builds the matching
 * binding. getLayoutId does the reverse lookup from tag to resource id, and convertBrIdToString
 * maps variable ids to names. collectDependencies lists two further mappers to consult alongside
 * this one.
 */
package com.ralnotor.troposphere.troponotes;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.ralnotor.troposphere.troponotes.databinding.ColorChooserBindingImpl;
import com.ralnotor.troposphere.troponotes.databinding.DialogImageBindingImpl;
import com.ralnotor.troposphere.troponotes.databinding.DialogSelectPhotoTypeBindingImpl;
import com.ralnotor.troposphere.troponotes.databinding.NoteItemBindingImpl;
import com.ralnotor.troposphere.troponotes.databinding.NotesEditViewBindingImpl;
import com.ralnotor.troposphere.troponotes.databinding.SortingItemBindingImpl;
import com.ralnotor.troposphere.troponotes.databinding.TropoNotesBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids start at 1 because SparseIntArray.get returns 0 for an absent key, so 0 means the
   * layout is not handled here.
   */
  private static final int LAYOUT_COLORCHOOSER = 1;
  private static final int LAYOUT_DIALOGIMAGE = 2;
  private static final int LAYOUT_DIALOGSELECTPHOTOTYPE = 3;
  private static final int LAYOUT_NOTEITEM = 4;
  private static final int LAYOUT_NOTESEDITVIEW = 5;
  private static final int LAYOUT_SORTINGITEM = 6;
  private static final int LAYOUT_TROPONOTES = 7;
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(7);
  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.color_chooser, LAYOUT_COLORCHOOSER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_image, LAYOUT_DIALOGIMAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.dialog_select_photo_type, LAYOUT_DIALOGSELECTPHOTOTYPE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.note_item, LAYOUT_NOTEITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.notes_edit_view, LAYOUT_NOTESEDITVIEW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.sorting_item, LAYOUT_SORTINGITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.tropo_notes, LAYOUT_TROPONOTES);
  }
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // An unknown layout id maps to 0 and the method returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // A missing tag throws RuntimeException; a tag that does not match the expected string
      // throws IllegalArgumentException naming the tag received.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_COLORCHOOSER: {
          // The expected tag is the layout name with a "layout/" prefix and an "_0" suffix.
          if ("layout/color_chooser_0".equals(tag)) {
            return new ColorChooserBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for color_chooser is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGIMAGE: {
          if ("layout/dialog_image_0".equals(tag)) {
            return new DialogImageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_image is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOGSELECTPHOTOTYPE: {
          if ("layout/dialog_select_photo_type_0".equals(tag)) {
            return new DialogSelectPhotoTypeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_select_photo_type is invalid. Received: " + tag);
        }
        case  LAYOUT_NOTEITEM: {
          if ("layout/note_item_0".equals(tag)) {
            return new NoteItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for note_item is invalid. Received: " + tag);
        }
        case  LAYOUT_NOTESEDITVIEW: {
          if ("layout/notes_edit_view_0".equals(tag)) {
            return new NotesEditViewBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for notes_edit_view is invalid. Received: " + tag);
        }
        case  LAYOUT_SORTINGITEM: {
          if ("layout/sorting_item_0".equals(tag)) {
            return new SortingItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for sorting_item is invalid. Received: " + tag);
        }
        case  LAYOUT_TROPONOTES: {
          if ("layout/tropo_notes_0".equals(tag)) {
            return new TropoNotesBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for tropo_notes is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array gives null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // No layout has a case here, so after the tag check a known layout still returns null.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }
  @Override
  public int getLayoutId(String tag) {
    // A null tag and an unknown tag both give 0.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }
  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for ids outside 0 to 12.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Sized for exactly the two mappers added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.ralnotor.troposphere.DataBinderMapperImpl());
    return result;
  }
  private static class InnerBrLookup {
    /**
     * Same id-to-name pairs as the BR constants, 13 entries from 0 to 12.
     */
    static final SparseArray<String> sKeys = new SparseArray<String>(13);
    static {
          sKeys.put(0, "_all");
          sKeys.put(1, "bulletMargin");
          sKeys.put(2, "color");
          sKeys.put(3, "content");
          sKeys.put(4, "controller");
          sKeys.put(5, "data");
          sKeys.put(6, "handler");
          sKeys.put(7, "hasKeyboard");
          sKeys.put(8, "item");
          sKeys.put(9, "note");
          sKeys.put(10, "title");
          sKeys.put(11, "url");
          sKeys.put(12, "view");
    }
  }
  private static class InnerLayoutIdLookup {
    /**
     * Inverse of the tag checks in getDataBinder, from tag string to layout resource id.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(7);
    static {
      sKeys.put("layout/color_chooser_0", R.layout.color_chooser);
      sKeys.put("layout/dialog_image_0", R.layout.dialog_image);
      sKeys.put("layout/dialog_select_photo_type_0", R.layout.dialog_select_photo_type);
      sKeys.put("layout/note_item_0", R.layout.note_item);
      sKeys.put("layout/notes_edit_view_0", R.layout.notes_edit_view);
      sKeys.put("layout/sorting_item_0", R.layout.sorting_item);
      sKeys.put("layout/tropo_notes_0", R.layout.tropo_notes);
    }
  }
}
