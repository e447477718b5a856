/*
 * Manages a SQLite table of menu categories, each with an autoincrement id, an upper-cased name
 * and a shown flag. initDefault seeds the table from two parallel resource arrays in a single
 * transaction. getCategoryId finds a category by name and inserts it as shown when it is absent,
 * returning the row id or -1. getCategoryData maps an id back to its name and flag. The static
 * methods take the database as an argument, while getCategoryData uses the database given to the
 * constructor, and insertNewCategory is the only write path.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class MenuCategoryTbl {
	
	private static final String TAG = "MenuCategoryTbl";
	
	public static final String TABLE_NAME = "dynamic_menu";
	
	public static final String COLUMN_ID = "id";  //integer
	public static final String COLUMN_NAME = "name";  //string
	public static final String COLUMN_SHOW = "show";  //boolean
	
	public static final String CREATE_TABLE = "create table " + TABLE_NAME 
		+ "(" + COLUMN_ID + " integer primary key autoincrement, "
		+ COLUMN_NAME + " text, "
		+ COLUMN_SHOW + " boolean);";
	
	/**
	 * These positions follow the column order of COLUMNS_DATA, which is the projection every query
	 * here uses.
	 */
	private static final int INDEX_ID = 0;
	private static final int INDEX_NAME = 1;
	private static final int INDEX_SHOW = 2;
	
	private static final String[] COLUMNS_DATA = {
		COLUMN_ID, COLUMN_NAME, COLUMN_SHOW
	};
	
	private static final String ORDER_BY_INDEX =
		COLUMN_ID + " asc";
	
	private static final String WHERE_ID = COLUMN_ID + "=?";
	private static final String WHERE_NAME = COLUMN_NAME + "=?";
	
	private SQLiteDatabase _database;
	
	public MenuCategoryTbl(SQLiteDatabase db) {
		_database = db;
	}
	
	/**
	 * Static synchronized, so it shares the class lock with insertNewCategory.
	 */
	public static synchronized void initDefault(Context cx, 
			SQLiteDatabase database) {
		
		Resources res = cx.getResources();
		String[] category = res.getStringArray(R.array.menu_category);
		// Entries pair by index with category. A value of 1 means shown, and any other value means
		// hidden. If this array is shorter, the index error is caught and the whole seed is rolled
		// back.
		int[] showCategory = res.getIntArray(R.array.menu_category_show);
		
		
		try {
			
			database.beginTransaction();
			for (int i = 0; i < category.length; i++) {
				insertNewCategory(category[i], showCategory[i] == 1, database);
			}
			// Reached only if every insert ran without throwing. Otherwise endTransaction discards
			// all the inserts.
			database.setTransactionSuccessful();
			
		} catch(Exception e) {
			if(Log.IS_LOG) Log.e(TAG, "Init Default Statuses exception : " + e.toString());
		} finally {
			database.endTransaction();
		}
	}
	
	public static int getCategoryId(String categoryName, SQLiteDatabase database) {
		
		int res = -1;
		Cursor cursor = null;
		
        try {
            cursor = database.query(
            		TABLE_NAME, COLUMNS_DATA, WHERE_NAME, 
            		new String[] {String.valueOf(categoryName.toUpperCase())}, null, null, null);
            
            if(cursor != null && cursor.moveToNext()) {
            	res = cursor.getInt(INDEX_ID);
            } else {
            	//means that we dont have such category. lets create new one
            	res = (int) insertNewCategory(categoryName, true, database);
            }
        } catch(Exception e) {
        	if(Log.IS_LOG) Log.e(TAG, "Error getCategoryId : " + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return res;
	}
	
	public CategoryData getCategoryData(int id) {

		CategoryData res = null;

		// Ids of zero or below are looked up as 1. For example, -5 reads row 1.
		if (id <= 0) {
			id = 1;
		}

		Cursor cursor = null;
		String name;

		try {
			cursor = _database.query(TABLE_NAME, COLUMNS_DATA, WHERE_ID,
					new String[] { String.valueOf(id) }, null, null, null);

			if (cursor != null && cursor.moveToNext()) {
				name = (cursor.getString(INDEX_NAME));
				// The flag is read back as an integer, and only 1 counts as shown.
				int isShown = cursor.getInt(INDEX_SHOW);
				res = new CategoryData(name, isShown == 1);
			} else {
				if (Log.IS_LOG) Log.i(TAG, "Category Table is EMPTY!!!");
			}
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "Error getCategoryName : " + e.getMessage() + " for id " + id, e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Null when no row matches or the query fails, so callers must check for it.
		return res;
	}
	
	private static synchronized long insertNewCategory(String categoryName, 
			boolean show, SQLiteDatabase database) {
		
		ContentValues cv = new ContentValues();
		long id = -1;
		
		cv.put(COLUMN_NAME, categoryName.toUpperCase());
		cv.put(COLUMN_SHOW, show);
		// Returns the new autoincrement id, or -1 on failure. This value flows back to
		// getCategoryId.
		id = database.insert(TABLE_NAME, null, cv);
		if(Log.IS_LOG) Log.i(TAG, "Insert New Menu Category : id " + id + " name : " + categoryName);
		return id;
	}
	
	
	/**
	 * Name and visibility of a menu category.
	 */
	public class CategoryData {
		String categoryName;
		boolean isShown;

		public CategoryData(String categoryName, boolean isShown) {
			this.categoryName = categoryName;
			this.isShown = isShown;
		}
	}
}
