/*
 * Feeds an ExpandableListView with a menu built from an array of MenuData: each array entry is a
 * group row, and its submenu list supplies the child rows. Group rows after the first are styled
 * from their neighbours: a category title shows only where the category changes from the previous
 * entry, and a divider shows only when the next entry shares the category. The first group uses a
 * separate layout with none of this styling. Left-icon size is measured once from a decoded
 * resource and cached in fields for later rows. clear() drops the array, activity and inflater, so
 * the adapter cannot serve rows afterwards.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.List;

public class MenuSimpleArrayAdapter extends BaseExpandableListAdapter{
  private final static String TAG = "MenuSimpleArrayAdapter";

  private AppCompatActivity mParent;
  private MenuData[] values;
  /**
   * -1 means not yet measured; set from the first left-icon resource that decodes, then passed to
   * getLeftImgDrawable for every later row.
   */
  private int leftImgWidth = -1;
  private int leftImgHeight = -1;
  private LayoutInflater mInflater;

  public MenuSimpleArrayAdapter(AppCompatActivity parent, MenuData[] values) {
    mParent = parent;
    this.values = values;
    mInflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getGroupCount() {
    return values.length;
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    int res = 0;
    // Out-of-range positions and entries without a submenu report zero children instead of
    // throwing.
    if(groupPosition >= 0 && values.length>groupPosition) {
      MenuData value = values[groupPosition];
      List<MenuData> submenu = value.getSubmenu();
      if (submenu!=null) res = submenu.size();
    }
    return res;
  }

  @Override
  public Object getGroup(int groupPosition) {
    if(groupPosition >= 0 && values.length>groupPosition) return values[groupPosition];
    else
      return null;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    // Returns null for a negative or out-of-range group, a null entry or a missing submenu; the
    // upper bound of childPosition is left to List.get.
    if(groupPosition >= 0 && values.length>groupPosition && childPosition >= 0)
      if (values[groupPosition] != null && values[groupPosition].getSubmenu() != null)
        return  values[groupPosition].getSubmenu().get(childPosition);
    return null;
  }

  @Override
  public long getGroupId(int groupPosition) {
    // Positions outside the array get -1; in range, the MenuData id is used, which hasStableIds
    // relies on.
    if(groupPosition >= 0 && values.length>groupPosition) {
      MenuData value = values[groupPosition];
      return value.getId();
    }
    return -1;
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    if(groupPosition >= 0 && values.length>groupPosition && childPosition >= 0)
      if (values[groupPosition] != null && values[groupPosition].getSubmenu() != null) {
        MenuData childData = values[groupPosition].getSubmenu().get(childPosition);
        return childData.getId();
      }

    return -1;
  }

  @Override
  public boolean hasStableIds() {
    // Ids come from MenuData.getId, so they stay tied to the item and not to its position.
    return true;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    View rowView;
    // The first group gets its own layout and skips the title, icon, background, divider and
    // auto-expand logic below; convertView is never reused here, so every call inflates a fresh
    // row.
    if (groupPosition==0) {
      rowView = mInflater.inflate(R.layout.menu_first_item, parent, false);
    } else {
      rowView = mInflater.inflate(R.layout.menu_item, parent, false);

      MenuData prev = groupPosition == 0 ? null : values[groupPosition - 1];
      MenuData current = values[groupPosition];
      MenuData next = groupPosition >= values.length - 1 ? null : values[groupPosition + 1];

      // Example with categories A, A, B at positions 0 to 2: position 1 has the same category as
      // its previous entry (no title) and a different next one (no divider); position 2 differs
      // from its previous entry (title) and has no next (no divider).
      boolean needTitle = prev == null || prev.getCategoryId() != current.getCategoryId();
      boolean needDivider = next != null && next.getCategoryId() == current.getCategoryId();

      // set text of category name
      TextView title = (TextView) rowView.findViewById(R.id.category_name);
      // Even where the category changes, the title stays hidden if the entry says its category is
      // not shown.
      if (needTitle && current.getCategoryIsShown()) {
        title.setText(current.getCategory());
        title.setVisibility(View.VISIBLE);
      } else {
        title.setVisibility(View.GONE);
      }

      TextView textView = (TextView) rowView.findViewById(R.id.label);
      if (!TextUtils.isEmpty(current.getName())) {
        textView.setText(current.getName());
      }

      // The drawable gets the cached size, which is -1 for each side until measured; a left
      // resource id below is applied afterwards and replaces this drawable.
      BitmapDrawable leftIcon = current.getLeftImgDrawable(leftImgWidth, leftImgHeight);
      if (leftIcon != null) {
        textView.setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, null, null);
      }

      // set left icon
      if (current.get_leftImageId() > 0) {
        // Decoding runs only while the size is unknown; a failure is logged and leaves the size at
        // -1, so the next row tries again.
        if (leftImgWidth < 0 || leftImgHeight < 0) {
          Bitmap bmp = null;
          try {
            bmp = BitmapFactory.decodeResource(mParent.getResources(), current.get_leftImageId());
          } catch (Exception e) {
            if (Log.IS_LOG)
              Log.e(TAG, "decodeResource exception=" + e.getMessage(), e);
          }
          if (bmp != null) {
            // decodeResource has already scaled the bitmap to the screen's density, so its size is
            // the icon's size on this screen.
            leftImgWidth = bmp.getWidth();
            leftImgHeight = bmp.getHeight();
          }
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(current.get_leftImageId(), 0, 0, 0);
      }
      // set background image
        BitmapDrawable bitmap = current.getImageDrawable();
        if (bitmap != null) {
          Bitmap bmp = bitmap.getBitmap();
          if (bmp != null) {
            // A bitmap carrying a nine-patch chunk is wrapped in a NinePatchDrawable so it
            // stretches; otherwise the plain bitmap is used and the label is fixed to the bitmap's
            // height.
            byte[] chunk = bmp.getNinePatchChunk();
            boolean isNinePatch = NinePatch.isNinePatchChunk(chunk);
            if (isNinePatch) {
              Rect padding = new Rect();
              NinePatchDrawable drawable = new NinePatchDrawable(mParent.getResources(), bmp, chunk, padding, "name3.9.png");
              textView.setBackgroundDrawable(drawable);
            } else if (bitmap != null) {
              textView.setBackgroundDrawable(bitmap);
            if (Log.IS_LOG) Log.i(TAG, "Set bg bitmap height " + bmp.getHeight() + " width=" + bmp.getWidth());
            textView.setHeight(bitmap.getBitmap().getHeight());
          }
        }
      }
      // Each group row other than the first also expands itself while being drawn, so its children
      // always show; parent must be an ExpandableListView for the cast.
      View divider = rowView.findViewById(R.id.divider);
      divider.setVisibility(needDivider ? View.VISIBLE : View.GONE);
      ((ExpandableListView) parent).expandGroup(groupPosition);
    }

    return rowView;
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

    // Unlike group rows, child rows reuse convertView and inflate only when none is given.
    if (convertView == null) {
      convertView =  mInflater.inflate(R.layout.simple_list_item_1, null);
    }
    TextView childText = (TextView) convertView.findViewById(R.id.text1);
    MenuData child = (MenuData) getChild(groupPosition, childPosition);
    childText.setText(child.getSubname());
    return convertView;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  /**
   * After this, values is null, so getGroupCount and the other lookups cannot run.
   */
  public void clear() {
    values = null;
    mParent = null;
    mInflater = null;
  }
}
