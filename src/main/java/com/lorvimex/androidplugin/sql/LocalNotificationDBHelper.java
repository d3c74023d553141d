/*
 * Stores scheduled local-notification alarms in one SQLite table and converts rows to and from
 * AlarmData. The six columns besides the integer id are TEXT, so every AlarmData field is stored
 * and read back as a string, while id is parsed back with Integer.parseInt. Adding an alarm first
 * deletes any rows that share its request code, so request codes act as unique keys even though
 * the schema does not enforce it. getAlarm, updateAlarm and deleteAlarm find rows by id, while the
 * ByRequestCode methods match the request code. An upgrade drops and recreates the table,
 * discarding all stored alarms.
 */
package com.lorvimex.androidplugin.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class LocalNotificationDBHelper extends SQLiteOpenHelper {
	private static final String TAG = "LclNtifcationDBHelper";

	/**
	 * Fragments concatenated into the CREATE TABLE statement in onCreate.
	 */
	private static final String INTEGER_PRIMARY_KEY = " INTEGER PRIMARY KEY";
	private static final String COMMA_SEP = ",";
	private static final String TEXT_TYPE = " TEXT";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which deletes every stored alarm.
	 */
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "LocalNotificationAlarm";

	public LocalNotificationDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {

		// Column order matters: getAllAlarms uses SELECT * and reads cursor indexes 0 to 6, which
		// assume exactly this order.
		String CREATE_ALARM_TABLE = "CREATE TABLE " + "AUP_LocalNotificationTable" + "(" + 
				"id" + INTEGER_PRIMARY_KEY + COMMA_SEP +
				"AUP_LocalNotificationTitle" + TEXT_TYPE + COMMA_SEP + 
				"AUP_LocalNotificationRequestCode" + TEXT_TYPE + COMMA_SEP + 
				"AUP_LocalNotificationRepeating" + TEXT_TYPE + COMMA_SEP + 
				"AUP_LocalNotificationInterval" + TEXT_TYPE + COMMA_SEP +
				"AUP_LocalNotificationStartTime" + TEXT_TYPE + COMMA_SEP +
				"AUP_LocalNotificationTargetTime" + TEXT_TYPE + ")";

		db.execSQL(CREATE_ALARM_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + "AUP_LocalNotificationTable");

		// Create tables again
		onCreate(db);
	}

	// Deleting Tables
	public void deleteTable(SQLiteDatabase db) {
		// Drops the table without recreating it. onCreate runs only when the database file is
		// first created, so later reads and writes through this helper find no table.
		db.execSQL("DROP TABLE IF EXISTS " + "AUP_LocalNotificationTable");
	}

	/** 
	 * All CRUD(Create, Read, Update, Delete) Operations
	 */

	/**
	 * Adding new AlarmData
	 */
	public void addAlarm(AlarmData alarmData) {
		
		// DuplicateRequestCodeFinder opens and then closes the database, so the
		// getWritableDatabase call below opens it again.
		String requestCode = alarmData.getRequestCode();
		
		// Remove any stored alarm that already uses this request code
		DuplicateRequestCodeFinder(requestCode);
		
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("AUP_LocalNotificationTitle", alarmData.getAlarmName()); // AlarmData Name
		values.put("AUP_LocalNotificationRequestCode", requestCode); // AlarmData Request Code
		values.put("AUP_LocalNotificationRepeating", alarmData.getIsRepeating()); // Is AlarmData Repeating
		values.put("AUP_LocalNotificationInterval", alarmData.getInterval()); // AlarmData Interval
		values.put("AUP_LocalNotificationStartTime", alarmData.getStartTime()); // AlarmData Start time
		values.put("AUP_LocalNotificationTargetTime", alarmData.getTargetTime()); // AlarmData Target time

		// Inserting Row
		Log.d(TAG, "Adding AlarmData into " + DATABASE_NAME + " database with requestCode: " + requestCode);
		// id is left out of the values, so SQLite assigns the INTEGER PRIMARY KEY automatically.
		db.insert("AUP_LocalNotificationTable", null, values);
		db.close(); // Closing database connection
	}

	/**
	 * Getting single AlarmData
	 */
	public AlarmData getAlarm(int id) {
		// Precondition: a row with this id must exist. If none does, moveToFirst leaves the cursor
		// off any row and reading column 0 throws.
		SQLiteDatabase db = this.getReadableDatabase();

		// Only the first matching row is used.
		Cursor cursor = db.query("AUP_LocalNotificationTable", 
				new String[] { "id", "AUP_LocalNotificationTitle", "AUP_LocalNotificationRequestCode", 
				"AUP_LocalNotificationRepeating", "AUP_LocalNotificationInterval", "AUP_LocalNotificationStartTime",
				"AUP_LocalNotificationTargetTime" },
				"id" + "=?",
				new String[] { String.valueOf(id) }, 
				null,
				null,
				null, 
				null);
		
		if (cursor != null)
			cursor.moveToFirst();

		// Indexes 0 to 6 follow the order of the projection array passed to query above.
		AlarmData alarm = new AlarmData(
				Integer.parseInt(cursor.getString(0)), 
				cursor.getString(1), 
				cursor.getString(2),
				cursor.getString(3), 
				cursor.getString(4), 
				cursor.getString(5),
				cursor.getString(6));
		cursor.close();
		
		return alarm;
	}
	
	/**
	 * Getting single AlarmData by request code
	 */
	public AlarmData getAlarmByRequestCode(String requestCode) {
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.query("AUP_LocalNotificationTable", 
				new String[] { "id", "AUP_LocalNotificationTitle", "AUP_LocalNotificationRequestCode", 
				"AUP_LocalNotificationRepeating", "AUP_LocalNotificationInterval", "AUP_LocalNotificationStartTime",
				"AUP_LocalNotificationTargetTime" },
				"AUP_LocalNotificationRequestCode" + "=?",
				new String[] { requestCode }, 
				null,
				null,
				null, 
				null);
		
		// Stays null when no row has this request code. If several rows match, only the first is
		// returned.
		AlarmData alarm = null;
		
		if(cursor != null && cursor.getCount() > 0) 
		{
			cursor.moveToFirst();
			
			alarm = new AlarmData(
					Integer.parseInt(cursor.getString(0)), 
					cursor.getString(1), 
					cursor.getString(2),
					cursor.getString(3), 
					cursor.getString(4), 
					cursor.getString(5),
					cursor.getString(6));
		}
		if (cursor != null)
			cursor.close();
		
		return alarm;
	}
	

	/**
	 * Getting All AlarmDatas
	 */
	public List<AlarmData> getAllAlarms() {
		List<AlarmData> alarmList = new ArrayList<AlarmData>();
		String selectQuery = "SELECT  * FROM " + "AUP_LocalNotificationTable";

		SQLiteDatabase db = this.getWritableDatabase();

		Cursor cursor = db.rawQuery(selectQuery, null);

		// An empty table makes moveToFirst return false, so an empty list is returned.
		if (cursor.moveToFirst()) {
			do {
				AlarmData alarm = new AlarmData();
				// id is stored as an integer but read as a string and parsed back to int.
				alarm.setId(Integer.parseInt(cursor.getString(0)));
				alarm.setAlarmName(cursor.getString(1));
				alarm.setRequestCode(cursor.getString(2));
				alarm.setIsRepeating(cursor.getString(3));
				alarm.setInterval(cursor.getString(4));
				alarm.setStartTime(cursor.getString(5));
				alarm.setTargetTime(cursor.getString(6));

				alarmList.add(alarm);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return alarmList;
	}


	/**
	 * Updating single AlarmData
	 */
	public int updateAlarm(AlarmData alarmData) {

		String requestCode = alarmData.getRequestCode();
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("AUP_LocalNotificationTitle", alarmData.getAlarmName());
		values.put("AUP_LocalNotificationRequestCode", requestCode);
		values.put("AUP_LocalNotificationRepeating", alarmData.getIsRepeating());
		values.put("AUP_LocalNotificationInterval", alarmData.getInterval());
		values.put("AUP_LocalNotificationStartTime", alarmData.getStartTime());
		values.put("AUP_LocalNotificationTargetTime", alarmData.getTargetTime());

		// Updating row
		Log.d(TAG, "Updating AlarmData on " + DATABASE_NAME + " database with requestCode: " + requestCode);
		// Matches by id, not by request code, so alarmData must carry the id of a stored row.
		// Returns the number of rows changed, which is 0 when nothing matches.
		return db.update("AUP_LocalNotificationTable", values, "id" + " = ?",
				new String[] { String.valueOf(alarmData.getId()) });
	}

	/**
	 * Deleting single AlarmData
	 */
	public void deleteAlarm(AlarmData alarmData) {

		String requestCode = alarmData.getRequestCode();
		
		SQLiteDatabase db = this.getWritableDatabase();

		// Deleting row
		Log.d(TAG, "Deleting AlarmData on " + DATABASE_NAME + " database with requestCode: " + requestCode);
		// The row is chosen by id; requestCode is used only in the log message.
		db.delete("AUP_LocalNotificationTable", "id" + " = ?",
				new String[] { String.valueOf(alarmData.getId()) });

		db.close();
	}
	
	/**
	 * Deleting single AlarmData by request code
	 */
	public void deleteAlarmByRequestCode(String requestCode) 
	{		
		SQLiteDatabase db = this.getWritableDatabase();

		// Deleting row
		Log.d(TAG, "Deleting AlarmData on " + DATABASE_NAME + " database with requestCode: " + requestCode);
		// Removes every row with this request code, not just one.
		db.delete("AUP_LocalNotificationTable", "AUP_LocalNotificationRequestCode" + " = ?",
				new String[] { requestCode });

		db.close();
	}
	
	/**
	 * Deletes stored alarms that share the given request code
	 */
	public void DuplicateRequestCodeFinder(String requestCode) 
	{		
		SQLiteDatabase db = this.getWritableDatabase();

		// Loads every row to look for matches. For rows with codes "5", "7" and "5" and
		// requestCode "5", the first match deletes both "5" rows, the second match deletes nothing
		// more, and "7" is kept.
		List<AlarmData> alarmDataCollection = this.getAllAlarms();
		
		for(AlarmData alarmData : alarmDataCollection)
		{
			if(alarmData.getRequestCode().equals(requestCode))
			{
				Log.d(TAG, "Found Duplicate AlarmData Deleting duplicate with requestCode: " + requestCode);
				db.delete("AUP_LocalNotificationTable", "AUP_LocalNotificationRequestCode" + " = ?",
						new String[] { requestCode });
			}
		}
		
		db.close();
	}


	/**
	 * Getting AlarmDatas Count
	 */
	public int getAlarmsCount() {
		// Counts by fetching every row and taking the cursor's row count.
		String countQuery = "SELECT  * FROM " + "AUP_LocalNotificationTable";
		SQLiteDatabase db = this.getReadableDatabase();

		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();

		return count;
	}
}
