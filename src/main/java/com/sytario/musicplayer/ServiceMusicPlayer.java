/*
 * An Android background service that keeps a song list both in memory and in an SQLite MusicList
 * table, and plays songs through a single MediaPlayer. onBind returns null, so other components
 * reach it through broadcasts. onCreate builds the player, the database and the list, then
 * registers the receiver; onStart reloads the list from the table and broadcasts it back. Incoming
 * broadcasts add or delete songs, switch the play mode, and drive play, pause and resume. The
 * completion listener picks the next song by mode, and startTime, playTime and lrcPath feed the
 * lyric broadcasts sent on start, pause and resume.
 */
package com.sytario.musicplayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class ServiceMusicPlayer extends Service
{	
	
	//media
	private MediaPlayer mp;//播放
	
	private ArrayList<Song> listView_ArrayList ; //歌曲列表数据集合	
	/**
	 * Index into listView_ArrayList of the current song. mpStart sets it only after a successful
	 * start, and it is shifted down when an earlier item is deleted.
	 */
	private int playingPosition;//目前播放的歌曲Id
	/**
	 * Holds MUSIC_ORDER, MUSIC_SINGLE or MUSIC_RANDOM; the statusMode broadcast sets it and the
	 * completion listener reads it.
	 */
	private int status; //播放模式（ 6order 7single 8random ）
	//常量
	public static final  int MUSIC_PLAY =1;
	public static final  int MUSIC_PAUSE =2;
	public static final int MUSIC_CONTINUE =3;
	public static final int MUSIC_PREVIOUS =4;
	public static final int MUSIC_NEXT =5;
	public static final int MUSIC_ORDER =6;
	public static final int MUSIC_SINGLE =7;
	public static final int MUSIC_RANDOM =8;
	//sql
	SQLiteDatabase db;
	SQL dbHelper;
	//lrc
	String lrcPath;
	/**
	 * startTime is the wall-clock millis of the last start or resume, and playTime the millis
	 * played before the last pause. For example, start at 1000 and pause at 4000 gives playTime
	 * 3000; resuming at 9000 sets startTime to 9000.
	 */
	private Long startTime, playTime, pauseTime;
	public ServiceMusicPlayer(){
		// The player itself is created later, in init.
		status = MUSIC_ORDER;
		playingPosition = 0;
		mp = null;
	}

	/**Broadcast Receiver*/
	protected BroadcastReceiver MusicBroadcastReceiver=new BroadcastReceiver(){	
		public void onReceive(Context context,final Intent intent)
		{
			String action = intent.getAction();
			
			//插入歌曲列表
			if(action.equals("com.sytario.ServiceMusicPlayer_insertMusicList"))
			{
				//获取歌曲列表
				ArrayList<Song> musicResult = (ArrayList<Song>) intent.getSerializableExtra("musicResult");
				//添加到listArray和数据库中
				for(int i=0;i<musicResult.size();i++)
				{
					Song song = musicResult.get(i);
					listView_ArrayList.add(song);
					insertMusicList(db, song.getName(), song.getPath());
				}
			}
			//播放控制
			else if(action.equals("com.sytario.ServiceMusicPlayer_statusPlay"))
			{
				// Previous and next carry the target index from the sender; the service does not
				// compute neighbours, it just starts that index from the beginning.
				int statusPlay = intent.getIntExtra("statusPlay", MUSIC_PLAY);
				int playingListViewItem = intent.getIntExtra("playingListViewItem", 0);
				switch(statusPlay)
				{
					case MUSIC_PLAY:
						//从0播放
						mpStart(playingListViewItem);
						break;
					case MUSIC_PAUSE:
						//暂停播放（当前位置）
						mpPause();
						break;
					case MUSIC_CONTINUE:
						//暂停后接着播放
						mpContinue();
						break;
					case MUSIC_PREVIOUS:
						//播放上一首
						mpStart(playingListViewItem);
						break;
					case MUSIC_NEXT:
						//播放下一首
						mpStart(playingListViewItem);
						break;
					default:
						break;
				}
			}
			else if(action.equals("com.sytario.ServiceMusicPlayer_statusMode"))
			{
				// A missing extra keeps the current mode. Single mode is done by MediaPlayer
				// looping, which repeats the track itself, so the completion switch needs no
				// single case.
				status =  intent.getIntExtra("status",status);
				if(status == MUSIC_SINGLE)
				{
					if(mp.isLooping()== false)
					{
						mp.setLooping(true);
					}
				}
				else if(mp.isLooping())
				{
					mp.setLooping(false);
				}
				
			}
			//删除歌曲
			else if(action.equals("com.sytario.ServiceMusicPlayer_delete"))
			{
				
				// Removing an item shifts later indices down. For example, deleting index 1 while
				// index 3 plays leaves playingPosition at 2. The table row is matched on both name
				// and path.
				int delete =  intent.getIntExtra("selectListViewItem",0);
				Song song = listView_ArrayList.get(delete);
				listView_ArrayList.remove(delete);
				if(delete < playingPosition)
					playingPosition--;
				//删除数据库中的信息
				db.delete("MusicList", "name=? and path=?", new String[] {song.name, song.path});
			}
			//歌词
			else if(action.equals("com.sytario.startLRC"))
			{
				// Resends the current timing and lrcPath under the getLRC action; nothing goes out
				// while startTime is still 0.
				sendLrcStart("com.sytario.getLRC");
	
			}
			
		}
	};
	
	/**初始化*/
	private void init()
	{
		// init must run before register, because the receiver uses mp, db and the list.
		mp = new MediaPlayer();
		dbHelper = new SQL(this);//创建数据库对象
        db =dbHelper.getWritableDatabase(); //open database
		listView_ArrayList= new ArrayList<Song>();
		listener();
		startTime = pauseTime= 0L;
	}
	/**播放完成事件监听*/
	private void listener()
	{
		// On completion the timing is cleared and the play icon is shown. Order mode advances with
		// wrap-around: finishing the last of 5 songs moves 4 to 5, which wraps to 0. Random mode
		// may pick the same song again.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
		
			@Override
			public void onCompletion(MediaPlayer mediaplayer)
			{
				sendRadioButtonUpdate(R.drawable.radiogroup_play);
				startTime = 0L;
				pauseTime = 0L;
				if(listView_ArrayList.isEmpty())
					return;
				switch(status)
				{
					case MUSIC_ORDER:
						{
							if(mp.isLooping())
							{
								mp.setLooping(false);
							}
							//循环播放列表
							playingPosition ++;
							if(playingPosition  >= listView_ArrayList.size())
								playingPosition = 0;
							
							mpStart(playingPosition);
							break;
						}
					case MUSIC_RANDOM:
						{
							if(mp.isLooping())
							{
								mp.setLooping(false);
							}
							//播放列表随机
							Random random=new Random(); 
							playingPosition = random.nextInt(listView_ArrayList.size());
							mpStart(playingPosition);
						}
					default:
						break;
				}
			}			
		});
		
		mp.setOnErrorListener(new MediaPlayer.OnErrorListener(){

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// Resetting returns the player to idle, and returning false makes MediaPlayer
					// also call the completion listener, so an error advances like a finished
					// track.
					mp.reset();
					return false;
				}
				
			});
	}
	
	/**注册广播*/
	private void register()
	{
		IntentFilter intentF = new IntentFilter();
		intentF.addAction("com.sytario.ServiceMusicPlayer_insertMusicList");
		intentF.addAction("com.sytario.ServiceMusicPlayer_statusPlay");
		intentF.addAction("com.sytario.ServiceMusicPlayer_statusMode");
		intentF.addAction("com.sytario.ServiceMusicPlayer_delete");
		intentF.addAction("com.sytario.startLRC");
		// RECEIVER_NOT_EXPORTED limits these actions to broadcasts from within this app.
		registerReceiver(MusicBroadcastReceiver, intentF, Context.RECEIVER_NOT_EXPORTED);
	}
	
	@Override
	public void onDestroy(){
		//media
		if (mp != null)
		{
			// Resources are released and nulled one by one, so each step is skipped if init never
			// ran.
			mp.stop();
			mp.release();
			mp=null;
		}
		//数据库
		if(db!=null)
		{
			db.close();
			db = null;
		}
		//sql
		if(dbHelper!=null)
		{
			dbHelper.close();
			dbHelper = null;
		}
		if(listView_ArrayList!=null)
		{
			listView_ArrayList.clear();
			listView_ArrayList = null;
		}
		unregisterReceiver(MusicBroadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onCreate(){
		// Drops any leftover player before init creates a fresh one.
		if(mp!=null)
		{
			mp.reset();
			mp.release();
			mp=null;
		}
		//初始化
		init();
		//广播注册
		register();
		
		super.onCreate();
	}
	@Override
	public IBinder onBind(Intent intent){
		return null;
	}
	@Override
	public void onStart(Intent intent,int startId){
        //从数据库获取musicList
		getMusicListFromDB(db);
		super.onStart(intent, startId);
		
	} 
	
	/**插入数据库*/
	public void insertMusicList(SQLiteDatabase db,String musicName,String musicPath)
	{
		ContentValues values = new ContentValues();
		values.put("name", musicName);
		values.put("path", musicPath);
		try
		  {
			 // A SQLException is logged and swallowed, so the song stays in the in-memory list
			 // that the receiver already appended to.
			 db.insert("MusicList", null, values);
		  }
		  catch(SQLException e)
		  {
			  Log.i("err", "insert failed");
		  }
	}

	/**重置mp*/
	private void mpReset()
	{
		if(mp != null)
			mp.reset();
	}
	
	/**暂停mpPlay，保存当前的位置*/
	private void mpPause()
	{
		if(mp.isPlaying()==true)
		{
			mp.pause();
			//记录暂停时间并累计已播放时长
			pauseTime = System.currentTimeMillis();
			playTime += pauseTime - startTime;
			sendLrcStart("com.sytario.pauseLRC");
			sendRadioButtonUpdate(R.drawable.radiogroup_play);
		}
	}
	/**接着播放*/
	private void mpContinue()
	{
		if(mp!=null)
		{
			// Resuming restarts the clock but keeps playTime, so the elapsed total survives the
			// pause.
			mp.start();
			//标记开始时间
			startTime = System.currentTimeMillis();	
			sendLrcStart("com.sytario.continueLRC");
			sendRadioButtonUpdate(R.drawable.radiogroup_puse);//更新播放按钮
		}
	}
	/**从0开始播放*/
	private void mpStart(int position)
	{
		
		Song song = listView_ArrayList.get(position);
		String path=song.getPath();
		File file = new File(path);
		// Lyrics are expected as a .lrc file named after the song, in the audio file's folder. For
		// example, song a at /music/x.mp3 gives /music/a.lrc.
		lrcPath = file.getParent()+"/"+song.name+".lrc";
		try {
				if (mp == null)
				{
					mp=new MediaPlayer();
				}
				// Reset returns a player that may still hold the previous track to idle before
				// setDataSource; prepare blocks until the file is ready.
				mpReset();
				mp.setDataSource(path);
				mp.prepare();
				mp.start();
				//标记开始时间
				startTime = System.currentTimeMillis();
				pauseTime = 0L;
				playTime = 0L;
				// Position and timing change only after start succeeds. On a caught exception the
				// old position stays and no broadcast is sent.
				playingPosition =position;//更新当前播放歌曲的位置
				sendLrcStart("com.sytario.getLRC");
				sendRadioButtonUpdate(R.drawable.radiogroup_puse);
			} catch (IllegalArgumentException e) {
				mpReset();
				e.printStackTrace();
			}catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		
	}
	/**发送歌词广播*/
	private void sendLrcStart(String action)
	{
		// A startTime of 0 means nothing has started since the last completion, so no lyric
		// broadcast is sent.
		if(startTime!=0)
		{
		Intent intent =new Intent();
		intent.putExtra("startTime", startTime);
		intent.putExtra("playTime",playTime);
		intent.putExtra("path", lrcPath);
		//发送歌词广播
		intent.setAction(action);
		sendBroadcast(intent);
		}
	}
	private void sendRadioButtonUpdate(int drawableId)
	{
		Intent intent =new Intent();
		intent.putExtra("RadioButton",drawableId);
		// The current index rides along with the button icon so the receiver can tell which item
		// is playing.
		intent.putExtra("playingListViewItem",playingPosition);
		//发送播放按钮更新广播
		intent.setAction("com.sytario.RadioButtonUpdate");
		sendBroadcast(intent);
		
	}
	/**从数据库中获取musicListArray*/
	public void getMusicListFromDB(SQLiteDatabase db)
	{	 
		// Clearing first keeps repeated onStart calls from duplicating entries.
		listView_ArrayList.clear();
		Cursor cursor = db.query("MusicList",//表
								 new String[]{"name","path"} , //列
								 null, //条件 ：where字句
								 null, //补充 ：？占位符填充内容
								 null,null,null);
		while(cursor.moveToNext())
		{
			 String musicName=cursor.getString(cursor.getColumnIndex("name"));
			 String musicPath=cursor.getString(cursor.getColumnIndex("path"));		 
			 Song song = new Song(musicName,musicPath);
			 listView_ArrayList.add(song);
		}
		cursor.close();	
		
		//musicListReturn
		Intent intent = new Intent();
		// The whole ArrayList is sent as one serializable extra.
		intent.putExtra("listView_ArrayList",listView_ArrayList);
		intent.setAction("com.sytario.getMusicListBroadcastReceiver");
		sendBroadcast(intent);
	}
}
