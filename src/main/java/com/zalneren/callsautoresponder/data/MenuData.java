/*
 * Holds one menu entry: its id, type, name and subname, two kinds of image data, category, the
 * screen or link it opens, a billing sku, an app feature string and a visibility flag. An entry
 * can also hold child entries, which turns it into a parent. addSubmenu creates the child list on
 * first use, and isParent reads that list to tell whether any children exist. Images are kept as
 * raw encoded bytes. getImageDrawable and getLeftImgDrawable turn them into BitmapDrawable objects
 * on every call, so no decoded bitmap is kept between calls.
 */
package com.zalneren.callsautoresponder.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class MenuData
{
    private static final String TAG = "MenuData";

    public static final int TYPE_MENU = 1;
    public static final int TYPE_BILLING_MENU = 2;

    /**
     * Number fields start at -1, references at null and flags at false. The six-argument
     * constructor leaves id, type, subname, both byte arrays, category, link, sku, app feature and
     * visibility at these values, so -1 there means a value that was never set.
     */
    private int _id = -1;
    private int _type = -1;
    private String _name = null;
    private String _subname = null;
    /**
     * Encoded image bytes for getLeftImgDrawable; _leftImageId below is a separate int stored
     * beside them, and neither is derived from the other in this class.
     */
    private byte[] _leftImg = null;
    private int _leftImageId = -1;
    /**
     * Encoded bytes decoded again on every getImageDrawable call; toString shows only their
     * length.
     */
    private byte[] _image = null;
    private int _categoryId = -1;
    private String _category = null;
    private boolean _categoryIsShown = false;
    private String _openScreen = null;
    private String _link = null;
    private boolean _isStatic = false;
    private String _sku = null;
    private String _appFeature = null;

    private boolean _visible = false;


    /**
     * Child entries; stays null until the first addSubmenu call, so callers of getSubmenu must be
     * ready for null.
     */
    private List<MenuData> submenu = null;

    public MenuData()
    {

    }

    /**
     * Sets every stored field except the child list, which can be filled afterwards through
     * addSubmenu.
     */
    public MenuData(int id, String name, String subname, byte[] leftImg, int leftImageId,
            byte[] image, String openScr, String link, int categoryId, String category,
            boolean categoryIsShown, boolean isStatic, int type, String iabilling_sku, String app_feature,
            boolean visible)
    {

        _id = id;
        _name = name;
        _subname = subname;
        _leftImg = leftImg;
        _leftImageId = leftImageId;
        _openScreen = openScr;
        _link = link;
        _categoryId = categoryId;
        _category = category;
        setCategoryIsShown(categoryIsShown);
        _image = image;
        _isStatic = isStatic;
        _type = type;
        _sku = iabilling_sku;
        _visible = visible;
        setAppFeature(app_feature);
    }

    /**
     * Constructor with default data
     */
    public MenuData(String name, int leftImageId, int categoryId, boolean categoryIsShown,
            boolean isStatic, String openScreen)
    {
        _name = name;
        _leftImageId = leftImageId;
        _categoryId = categoryId;
        setCategoryIsShown(categoryIsShown);
        set_isStatic(isStatic);
        _openScreen = openScreen;
    }

    public void addSubmenu(MenuData menuItem)
    {
        // Creating the list only on first use keeps leaf entries at a null submenu; null items and
        // repeated items are added as given, with no check.
        if (submenu == null)
        {
            submenu = new ArrayList<MenuData>();
        }
        submenu.add(menuItem);
    }

    public List<MenuData> getSubmenu()
    {
        // Returns the live list, not a copy, so adding to it changes this entry; returns null when
        // no child was ever added.
        return submenu;
    }

    public boolean isParent()
    {
        // False both when the list was never created and when it exists but is empty.
        return submenu != null && submenu.size() > 0;
    }

    public int getId()
    {
        return _id;
    }

    public int get_type()
    {
        return _type;
    }

    public void set_type(int _type)
    {
        this._type = _type;
    }

    public void setId(int id)
    {
        _id = id;
    }

    public String getName()
    {
        return _name;
    }

    public String getSubname()
    {
        return _subname;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public void setSubname(String subname)
    {
        _subname = subname;
    }

    public BitmapDrawable getImageDrawable()
    {
        // Decodes the bytes on each call and returns null when no image bytes are set.
        return _image == null ? null : new BitmapDrawable(BitmapFactory.decodeByteArray(_image, 0,
                _image.length));
    }

    public void setImage(byte[] image)
    {
        _image = image;
    }

    public byte[] getImage()
    {
        return _image;
    }

    public String getCategory()
    {
        return _category;
    }

    public void setCategory(String category)
    {
        _category = category;
    }

    public boolean getCategoryIsShown()
    {
        return _categoryIsShown;
    }

    public void setCategoryIsShown(boolean categoryIsShown)
    {
        _categoryIsShown = categoryIsShown;
    }

    public String getLink()
    {
        return _link;
    }

    public void setLink(String link)
    {
        _link = link;
    }

    public int get_leftImageId()
    {
        return _leftImageId;
    }

    public void set_leftImageId(int leftImage)
    {
        _leftImageId = leftImage;
    }

    public boolean is_isStatic()
    {
        return _isStatic;
    }

    public void set_isStatic(boolean isStatic)
    {
        _isStatic = isStatic;
    }

    public int getCategoryId()
    {
        return _categoryId;
    }

    public void setCategoryId(int categoryId)
    {
        _categoryId = categoryId;
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        // Prints the lengths of the byte arrays instead of their contents, or the word null when
        // an array is missing, which keeps log lines short.
        buf.append("MenuData : ").append(" id:").append(_id).append(" name:").append(_name)
                .append(" subname:").append(_subname)
                .append(" left icon length:")
                .append(_leftImg == null ? "null" : _leftImg.length)
                .append(" left image:").append(_leftImageId).append(" img length:")
                .append(_image == null ? "null" : _image.length).append(" category id:")
                .append(_categoryId).append(" category :").append(_category).append(" link:")
                .append(_link).append(" static:").append(_isStatic)
                .append(" sku:").append(_sku).append(" appFeature=").append(_appFeature).append(" visible=").append(_visible);
        return buf.toString();
    }

    public String get_openScreen()
    {
        return _openScreen;
    }

    public void set_openScreen(String screen)
    {
        _openScreen = screen;
    }

    public byte[] get_leftImg()
    {
        return _leftImg;
    }

    public void set_leftImg(byte[] leftImg)
    {
        _leftImg = leftImg;
    }

    /**
     * Decodes the left image bytes, then scales the bitmap to exactly width by height with
     * filtering, but only when both values are above zero. Scaling this way can change the aspect
     * ratio; passing 0 for either value keeps the decoded size. Returns null when no bytes are
     * set, when decoding gives no bitmap, or when any exception is thrown; the exception is logged
     * only if Log.IS_LOG is on.
     */
    public BitmapDrawable getLeftImgDrawable(int width, int height)
    {
        BitmapDrawable res = null;
        if (_leftImg != null)
        {
            try
            {
                Bitmap bmp = BitmapFactory.decodeByteArray(_leftImg, 0, _leftImg.length);
                // The null check covers bytes that BitmapFactory cannot decode. Example: width 64
                // with height 0 skips scaling and keeps the original size, while 64 by 64
                // stretches the bitmap to a square.
                if (bmp != null && width > 0 && height > 0)
                {
                    bmp = Bitmap.createScaledBitmap(bmp, width, height, true);
                }

                if (bmp != null)
                {
                    res = new BitmapDrawable(bmp);
                }
            }
            catch (Exception e)
            {
                if (Log.IS_LOG)
                {
                    Log.e(TAG, "getLeftImgDrawable exception "+e.getMessage());
                }
            }
        }
        return res;
    }

    public String getSku()
    {
        return _sku;
    }

    public void setSku(String sku)
    {
        _sku = sku;
    }

    public boolean getVisible()
    {
        return _visible;
    }

    public void setVisible(boolean visible)
    {
        _visible = visible;
    }

    public String getAppFeature()
    {
        return _appFeature;
    }

    public void setAppFeature(String _app_feature)
    {
        this._appFeature = _app_feature;
    }


}
