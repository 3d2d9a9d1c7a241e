/*
 * Opens the MusicPlayer.db SQLite database at schema version 1 and, when the file is first made,
 * creates the MusicList table with text columns for the song name and path.
 */
package com.sytario.musicplayer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**歌曲列表数据库*/
public class SQL extends SQLiteOpenHelper
{
	public SQL(Context context)
	{
		super(context, "MusicPlayer.db", null, 1);
	}
	/**创建歌曲列表表*/
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table MusicList(name text, path text)");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
}
