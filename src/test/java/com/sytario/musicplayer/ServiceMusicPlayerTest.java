/*
 * Drives the service only through broadcasts, with one fresh instance per test. setUp records
 * every reply in a shared list and inserts two songs that each test builds on. The helpers send
 * one command, drain the main looper and return the replies. songEnds instead advances the looper
 * clock by one song length. After restart(), the songs must come from what the earlier instance
 * kept.
 */
package com.sytario.musicplayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**服务的每项工作：开始、添加、播放、暂停和继续、播放模式、删除、歌词*/
@RunWith(RobolectricTestRunner.class)
public class ServiceMusicPlayerTest
{
	/**每首歌的长度（毫秒）*/
	private static final int LENGTH = 3000;
	private Context context;
	private ServiceController<ServiceMusicPlayer> service;
	/**
	 * send and songEnds clear this list and return the same object, so a result must be read
	 * before the next helper call.
	 */
	private ArrayList<Intent> received = new ArrayList<Intent>();

	@Before
	public void setUp()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"getMusicListBroadcastReceiver", "RadioButtonUpdate", "getLRC", "pauseLRC", "continueLRC"})
		{
			filter.addAction("com.sytario." + action);
		}
		context.registerReceiver(new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent);
			}
		}, filter);
		service = Robolectric.buildService(ServiceMusicPlayer.class).create().startCommand(0, 1);
		// Every test starts from this list: Morning at position 0 and Rain at position 1.
		insert(new Song("Morning", "/music/Morning.mp3"), new Song("Rain", "/music/Rain.mp3"));
	}

	@After
	public void tearDown()
	{
		service.destroy();
	}

	/**发送广播，返回服务发回的广播*/
	private ArrayList<Intent> send(Intent intent)
	{
		received.clear();
		context.sendBroadcast(intent);
		// Idling delivers the broadcast together with any replies the service sends while handling
		// it.
		shadowOf(getMainLooper()).idle();
		return received;
	}

	private void insert(Song... songs)
	{
		send(new Intent("com.sytario.ServiceMusicPlayer_insertMusicList").putExtra("musicResult", new ArrayList<Song>(Arrays.asList(songs))));
	}

	private ArrayList<Intent> play(int statusPlay, int item)
	{
		return send(new Intent("com.sytario.ServiceMusicPlayer_statusPlay").putExtra("statusPlay", statusPlay).putExtra("playingListViewItem", item));
	}

	private ArrayList<Intent> mode(int status)
	{
		return send(new Intent("com.sytario.ServiceMusicPlayer_statusMode").putExtra("status", status));
	}

	private void delete(int item)
	{
		send(new Intent("com.sytario.ServiceMusicPlayer_delete").putExtra("selectListViewItem", item));
	}

	/**让歌曲播放到结束*/
	private ArrayList<Intent> songEnds()
	{
		received.clear();
		// LENGTH is the duration the shadow player reports for every song, so the playing song
		// reaches its end here.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
		return received;
	}

	/**重启服务，返回它发出的歌曲列表*/
	private String restart()
	{
		service.destroy();
		received.clear();
		service = Robolectric.buildService(ServiceMusicPlayer.class).create().startCommand(0, 1);
		return songs(received.get(0));
	}

	/**服务发出的歌曲列表*/
	private String songs(Intent intent)
	{
		assertEquals("com.sytario.getMusicListBroadcastReceiver", intent.getAction());
		StringBuilder songs = new StringBuilder();
		for (Song song : (ArrayList<Song>) intent.getSerializableExtra("listView_ArrayList"))
		{
			songs.append(song.getName()).append("=").append(song.getPath()).append(" ");
		}
		return songs.toString().trim();
	}

	/**播放开始：歌词广播（从 0 开始）和按钮广播（暂停图标、位置）*/
	private void assertStarted(ArrayList<Intent> sent, String name, int item)
	{
		// A start is checked on the last two replies, so an end-of-song reply may come before
		// them. The lyric path is built from the name; for example, "Rain" gives
		// "/music/Rain.lrc".
		Intent lrc = sent.get(sent.size() - 2);
		assertEquals("com.sytario.getLRC", lrc.getAction());
		assertEquals("/music/" + name + ".lrc", lrc.getStringExtra("path"));
		assertEquals(0, lrc.getLongExtra("playTime", -1));
		assertButton(sent.get(sent.size() - 1), R.drawable.radiogroup_puse, item);
	}

	private void assertButton(Intent intent, int drawable, int item)
	{
		assertEquals("com.sytario.RadioButtonUpdate", intent.getAction());
		// The defaults 0 and -1 never match a real resource id or list position, so a missing
		// extra fails the check.
		assertEquals(drawable, intent.getIntExtra("RadioButton", 0));
		assertEquals(item, intent.getIntExtra("playingListViewItem", -1));
	}

	@Test
	public void startSendsTheSongsAnEarlierServiceSaved()
	{
		assertEquals("Morning=/music/Morning.mp3 Rain=/music/Rain.mp3", restart());
		//再次启动：列表不重复
		service.startCommand(0, 2);
		// received still holds the list from restart() at index 0, so the list from the second
		// start is at index 1.
		assertEquals("Morning=/music/Morning.mp3 Rain=/music/Rain.mp3", songs(received.get(1)));
	}

	@Test
	public void addedSongsArePlayableAndSaved()
	{
		insert(new Song("Wind", "/music/Wind.mp3"));
		assertStarted(play(ServiceMusicPlayer.MUSIC_PLAY, 2), "Wind", 2);
		assertEquals("Morning=/music/Morning.mp3 Rain=/music/Rain.mp3 Wind=/music/Wind.mp3", restart());
	}

	@Test
	public void playPreviousAndNextStartTheGivenSong()
	{
		assertStarted(play(ServiceMusicPlayer.MUSIC_PLAY, 1), "Rain", 1);
		// The item extra names the target position directly: PREVIOUS with 0 gives Morning, and
		// NEXT with 1 gives Rain.
		assertStarted(play(ServiceMusicPlayer.MUSIC_PREVIOUS, 0), "Morning", 0);
		assertStarted(play(ServiceMusicPlayer.MUSIC_NEXT, 1), "Rain", 1);
	}

	@Test
	public void pauseSendsTheTimePlayedAndContinueResumes() throws InterruptedException
	{
		play(ServiceMusicPlayer.MUSIC_PLAY, 1);
		// The looper clock is not advanced here, so a playTime of at least 50 can only come from
		// this real sleep.
		Thread.sleep(50);
		ArrayList<Intent> sent = play(ServiceMusicPlayer.MUSIC_PAUSE, 0);
		assertEquals("com.sytario.pauseLRC", sent.get(0).getAction());
		assertTrue(sent.get(0).getLongExtra("playTime", 0) >= 50);
		assertButton(sent.get(1), R.drawable.radiogroup_play, 1);
		//已暂停：再次暂停不发广播
		assertEquals(0, play(ServiceMusicPlayer.MUSIC_PAUSE, 0).size());
		sent = play(ServiceMusicPlayer.MUSIC_CONTINUE, 0);
		assertEquals("com.sytario.continueLRC", sent.get(0).getAction());
		assertButton(sent.get(1), R.drawable.radiogroup_puse, 1);
	}

	@Test
	public void orderPlaysTheNextSongAndTheFirstAfterTheLast()
	{
		play(ServiceMusicPlayer.MUSIC_PLAY, 0);
		ArrayList<Intent> sent = songEnds();
		// When Morning ends, the first reply is a play-icon button still at position 0, and it is
		// followed by the start of Rain.
		assertButton(sent.get(0), R.drawable.radiogroup_play, 0);
		assertStarted(sent, "Rain", 1);
		assertStarted(songEnds(), "Morning", 0);
	}

	@Test
	public void singleRepeatsTheSongUntilOrderIsSetAgain()
	{
		mode(ServiceMusicPlayer.MUSIC_SINGLE);
		play(ServiceMusicPlayer.MUSIC_PLAY, 0);
		// In single mode the end of a song brings no reply, and the position stays 0, as the
		// button in the pause reply shows.
		assertEquals(0, songEnds().size());
		assertEquals(0, play(ServiceMusicPlayer.MUSIC_PAUSE, 0).get(1).getIntExtra("playingListViewItem", -1));
		play(ServiceMusicPlayer.MUSIC_CONTINUE, 0);
		mode(ServiceMusicPlayer.MUSIC_ORDER);
		assertStarted(songEnds(), "Rain", 1);
	}

	@Test
	public void randomPlaysASongOfTheList()
	{
		mode(ServiceMusicPlayer.MUSIC_RANDOM);
		play(ServiceMusicPlayer.MUSIC_PLAY, 0);
		ArrayList<Intent> sent = songEnds();
		int item = sent.get(sent.size() - 1).getIntExtra("playingListViewItem", -1);
		// The position is read from the last reply; with two songs it is 0 or 1, and it is mapped
		// to its name for the check.
		assertStarted(sent, item == 0 ? "Morning" : "Rain", item);
	}

	@Test
	public void deleteRemovesTheSongFromTheListAndTheDatabase()
	{
		insert(new Song("Wind", "/music/Wind.mp3"), new Song("Rain", "/live/Rain.mp3"));
		// The list is now Morning, Rain (/music), Wind and Rain (/live), and the Rain at position
		// 1 plays.
		play(ServiceMusicPlayer.MUSIC_PLAY, 1);
		//删除正在播放的歌曲之前的一首：之后仍播放下一首
		delete(0);
		// Removing position 0 shifts the playing Rain to position 0, so the song after it, Wind,
		// starts at position 1.
		assertStarted(songEnds(), "Wind", 1);
		//同名不同路径的歌曲保留
		delete(0);
		assertEquals("Wind=/music/Wind.mp3 Rain=/live/Rain.mp3", restart());
		//删除全部歌曲：播放完成后不再播放
		play(ServiceMusicPlayer.MUSIC_PLAY, 0);
		delete(0);
		delete(0);
		// The song's end brings one reply, whereas a new start would add both a getLRC and a
		// button broadcast.
		assertEquals(1, songEnds().size());
	}

	@Test
	public void lyricsAreSentOnlyOnceASongHasStarted()
	{
		Intent startLRC = new Intent("com.sytario.startLRC");
		assertEquals(0, send(startLRC).size());
		play(ServiceMusicPlayer.MUSIC_PLAY, 1);
		Intent lrc = send(startLRC).get(0);
		assertEquals("com.sytario.getLRC", lrc.getAction());
		assertEquals("/music/Rain.lrc", lrc.getStringExtra("path"));
		assertTrue(lrc.getLongExtra("startTime", 0) > 0);
	}
}
