package ccc71.pmw.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the package cache's backups, icons and names, and the sysctl values that
 * the boot script applies.
 */
public class pmw_db_helper extends SQLiteOpenHelper {
	private static final String DB_NAME = "pmw.db";
	private static final int DB_VERSION = 1;

	public pmw_db_helper(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table backups (package text primary key, name text, dest text, version text, code integer)");
		db.execSQL("create table icons (package text primary key, icon blob)");
		db.execSQL("create table names (package text primary key, name text)");
		db.execSQL("create table sysctl_values (name text primary key, value text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
