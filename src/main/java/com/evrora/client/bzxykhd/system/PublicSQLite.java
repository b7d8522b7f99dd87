package com.evrora.client.bzxykhd.system;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's local store: one SQLite database, opened by the start.
 */
public class PublicSQLite {
	private static SQLiteDatabase db;

	// the start opens it again when its activity is created again: the one before is closed
	public static void open(Context context) {
		if (db != null) {
			db.close();
		}
		db = context.openOrCreateDatabase("clientsys.db", Context.MODE_PRIVATE, null);
		db.execSQL("create table if not exists sys_xtxx_t(xxlx text, xxmc text, xxz text, lrsj integer)");
	}

	// one JSONObject per row, keyed by column name
	public static JSONArray query(String sql) {
		JSONArray rows = new JSONArray();
		Cursor cursor = db.rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
				rows.put(row);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return rows;
	}

	public static void execute(String sql) {
		db.execSQL(sql);
	}
}
