/*
 * Reads and writes the menu_items table on a database the caller owns. updateMenuData stores the
 * server items inside one transaction. getMenuData reads the visible rows ordered by category then
 * id, looks up each row's category in MenuCategoryTbl, and folds billing items that share a name
 * under one parent. getAppFeatureBySku maps a billing SKU to its feature string. Errors are logged
 * and swallowed, so callers get a partial or null result rather than an exception.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The side menu's items that came from the server: menu links (type 1) and billing items
 * (type 2). Categories live in MenuCategoryTbl.
 */
public class MenuTbl {

	private static final String TAG = "MenuTbl";

	public static final String TABLE_NAME = "menu_items";

	public static final String COLUMN_ID = "id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_SUBNAME = "subname";
	public static final String COLUMN_LEFT_IMG = "left_img";
	public static final String COLUMN_LEFT_IMAGE_ID = "left_image_id";
	public static final String COLUMN_IMAGE = "image";
	public static final String COLUMN_OPEN_SCREEN = "open_screen";
	public static final String COLUMN_LINK = "link";
	public static final String COLUMN_CATEGORY_ID = "category_id";
	public static final String COLUMN_IS_STATIC = "is_static";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_SKU = "sku";
	public static final String COLUMN_APP_FEATURE = "app_feature";
	public static final String COLUMN_VISIBLE = "visible";

	public static final String CREATE_TABLE = "create table " + TABLE_NAME
		+ "(" + COLUMN_ID + " integer primary key autoincrement, "
		+ COLUMN_NAME + " text, "
		+ COLUMN_SUBNAME + " text, "
		+ COLUMN_LEFT_IMG + " blob, "
		+ COLUMN_LEFT_IMAGE_ID + " integer, "
		+ COLUMN_IMAGE + " blob, "
		+ COLUMN_OPEN_SCREEN + " text, "
		+ COLUMN_LINK + " text, "
		+ COLUMN_CATEGORY_ID + " integer, "
		+ COLUMN_IS_STATIC + " boolean, "
		+ COLUMN_TYPE + " integer, "
		+ COLUMN_SKU + " text, "
		+ COLUMN_APP_FEATURE + " text, "
		+ COLUMN_VISIBLE + " boolean);";

	/**
	 * getMenuData reads the columns by position in this order, so reordering this array breaks
	 * those indexes.
	 */
	private static final String[] COLUMNS_ALL = {
		COLUMN_ID, COLUMN_NAME, COLUMN_SUBNAME, COLUMN_LEFT_IMG, COLUMN_LEFT_IMAGE_ID,
		COLUMN_IMAGE, COLUMN_OPEN_SCREEN, COLUMN_LINK, COLUMN_CATEGORY_ID, COLUMN_IS_STATIC,
		COLUMN_TYPE, COLUMN_SKU, COLUMN_APP_FEATURE, COLUMN_VISIBLE
	};

	/**
	 * Booleans are stored as 0 or 1, so this keeps the rows saved as static out of the replace.
	 */
	private static final String WHERE_NOT_STATIC = COLUMN_IS_STATIC + "=0";
	/**
	 * Only billing rows match, and the SKU is bound as an argument.
	 */
	private static final String WHERE_SKU = COLUMN_TYPE + "=" + MenuData.TYPE_BILLING_MENU + " and " + COLUMN_SKU + "=?";
	private static final String WHERE_VISIBLE = COLUMN_VISIBLE + "=1";
	/**
	 * Keeps each category's items together and, within a category, in insert order, since
	 * autoincrement ids grow.
	 */
	private static final String ORDER_BY_CATEGORY = COLUMN_CATEGORY_ID + " asc, " + COLUMN_ID + " asc";

	private Context _context;
	private SQLiteDatabase _database;

	public MenuTbl(Context context, SQLiteDatabase db) {
		_context = context;
		_database = db;
	}

	/**
	 * Stores the items; with replaceDynamicData the items that came from the server before are
	 * dropped first, so an empty list just clears them.
	 */
	public void updateMenuData(ArrayList<MenuData> list, boolean replaceDynamicData) {
		// An exception thrown before setTransactionSuccessful makes endTransaction roll back the
		// delete too, so the old items stay; the exception is only logged.
		try {
			_database.beginTransaction();
			if (replaceDynamicData) {
				_database.delete(TABLE_NAME, WHERE_NOT_STATIC, null);
			}
			for (MenuData data : list) {
				ContentValues cv = new ContentValues();
				cv.put(COLUMN_NAME, data.getName());
				cv.put(COLUMN_SUBNAME, data.getSubname());
				cv.put(COLUMN_LEFT_IMG, data.get_leftImg());
				cv.put(COLUMN_LEFT_IMAGE_ID, data.get_leftImageId());
				cv.put(COLUMN_IMAGE, data.getImage());
				cv.put(COLUMN_OPEN_SCREEN, data.get_openScreen());
				cv.put(COLUMN_LINK, data.getLink());
				cv.put(COLUMN_CATEGORY_ID, data.getCategoryId());
				cv.put(COLUMN_IS_STATIC, data.is_isStatic());
				cv.put(COLUMN_TYPE, data.get_type());
				cv.put(COLUMN_SKU, data.getSku());
				cv.put(COLUMN_APP_FEATURE, data.getAppFeature());
				cv.put(COLUMN_VISIBLE, data.getVisible());
				_database.insert(TABLE_NAME, null, cv);
			}
			_database.setTransactionSuccessful();
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "updateMenuData exception : " + e.getMessage(), e);
		} finally {
			_database.endTransaction();
		}
	}

	/**
	 * The visible items for the side menu, a category's items together, after a header at index
	 * 0. Billing items of one name become one parent with an item per SKU.
	 */
	public MenuData[] getMenuData() {
		ArrayList<MenuData> result = new ArrayList<>();
		// An empty placeholder that holds index 0 ahead of every row.
		result.add(new MenuData());
		// Uses the same database, and one category lookup runs for each row read.
		MenuCategoryTbl categoryTbl = new MenuCategoryTbl(_database);
		Cursor cursor = null;
		try {
			cursor = _database.query(TABLE_NAME, COLUMNS_ALL, WHERE_VISIBLE, null, null, null, ORDER_BY_CATEGORY);
			while (cursor.moveToNext()) {
				// Index 8 is category_id in COLUMNS_ALL, and the other indexes follow the same
				// array.
				int categoryId = cursor.getInt(8);
				MenuCategoryTbl.CategoryData category = categoryTbl.getCategoryData(categoryId);
				// The final true marks the item visible, since only visible rows are read; an
				// unknown category gives a null name and not shown.
				MenuData data = new MenuData(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
						cursor.getBlob(3), cursor.getInt(4), cursor.getBlob(5), cursor.getString(6),
						cursor.getString(7), categoryId, category == null ? null : category.categoryName,
						category != null && category.isShown, cursor.getInt(9) == 1, cursor.getInt(10),
						cursor.getString(11), cursor.getString(12), true);
				// Only billing items look for an earlier item of the same name. The match is by
				// name alone and may be any item already in result.
				MenuData parent = data.get_type() == MenuData.TYPE_BILLING_MENU
						? findByName(result, data.getName()) : null;
				// The first item of a name becomes the parent, is listed, and is then added as its
				// own first submenu. Example: billing rows A with sku x, then A with sku y, give
				// result [header, A-x], and A-x holds submenus A-x and A-y.
				if (parent == null) {
					parent = data;
					result.add(data);
				}
				if (data.get_type() == MenuData.TYPE_BILLING_MENU) {
					parent.addSubmenu(data);
				}
			}
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "getMenuData exception : " + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// After an error partway through the read, this holds only the rows read so far.
		return result.toArray(new MenuData[result.size()]);
	}

	/**
	 * The app feature of the billing item with this SKU, or null.
	 */
	public String getAppFeatureBySku(String sku) {
		Cursor cursor = null;
		try {
			cursor = _database.query(TABLE_NAME, new String[] {COLUMN_APP_FEATURE}, WHERE_SKU,
					new String[] {sku}, null, null, null);
			// If several rows share one SKU, the first row the query returns wins; no row gives
			// null.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "getAppFeatureBySku exception : " + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Searches in list order and returns the first match; a null name never matches.
	 */
	private static MenuData findByName(List<MenuData> list, String name) {
		for (MenuData data : list) {
			if (name != null && name.equals(data.getName())) {
				return data;
			}
		}
		return null;
	}
}
