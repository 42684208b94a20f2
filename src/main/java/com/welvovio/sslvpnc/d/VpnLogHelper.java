/*
 * Opens VpnLog.db at schema version 1 and creates vpn_log_t on first use. Each row holds seconds
 * and milliseconds, three IP text fields, an error code, a uid and a message.
 */
package com.welvovio.sslvpnc.d;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VpnLogHelper  extends SQLiteOpenHelper {
	public VpnLogHelper(Context context)
	{
		super(context,"VpnLog.db",null,1);		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {		
		db.execSQL("CREATE TABLE IF NOT EXISTS vpn_log_t ("
				+ "time INTEGER NOT NULL, time_ms INTEGER NOT NULL DEFAULT 0,"
				+ "sip TEXT NOT NULL DEFAULT '', aip TEXT NOT NULL DEFAULT '', dhcpip TEXT NOT NULL DEFAULT '', "
				+ "error INTEGER NOT NULL, uid TEXT NOT NULL DEFAULT '', msg TEXT NOT NULL DEFAULT '');");
	}

	/**
	 * Does nothing, so raising the version would keep the existing table as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
