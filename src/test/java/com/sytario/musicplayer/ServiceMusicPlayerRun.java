/*
 * Plays a script against the service and prints every reply the service sends. Each script line is
 * "wait <seconds>", "restart", or an action followed by key=value words. Integer values become int
 * extras, and all other words become songs that are sent together in one musicResult list. Each
 * reply is printed as its action followed by its extras, with song lists written as name=path. The
 * main looper is drained after start and after every line, so queued broadcasts reach both sides
 * before the next line is read.
 */
package com.sytario.musicplayer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**启动：Robolectric 作为宿主，创建并启动服务，逐行发送 -Dbroadcasts 文件中的广播，打印服务发出的广播*/
@RunWith(RobolectricTestRunner.class)
public class ServiceMusicPlayerRun
{
	@Test
	public void run() throws Exception
	{
		//每首歌 3 秒
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Context context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.sytario.getMusicListBroadcastReceiver");
		filter.addAction("com.sytario.RadioButtonUpdate");
		filter.addAction("com.sytario.getLRC");
		filter.addAction("com.sytario.pauseLRC");
		filter.addAction("com.sytario.continueLRC");
		context.registerReceiver(new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				StringBuilder line = new StringBuilder(intent.getAction());
				Bundle extras = intent.getExtras();
				for (String key : extras.keySet())
				{
					Object value = extras.get(key);
					// An ArrayList extra is read as a list of Song and printed as [name=path,
					// ...], which matches the way the script writes song words.
					if (value instanceof ArrayList)
					{
						ArrayList<String> songs = new ArrayList<String>();
						for (Object song : (ArrayList<?>) value)
						{
							songs.add(((Song) song).getName() + "=" + ((Song) song).getPath());
						}
						value = songs;
					}
					line.append(" ").append(key).append("=").append(value);
				}
				System.out.println(line);
			}
		}, filter);
		ServiceController<ServiceMusicPlayer> service = Robolectric.buildService(ServiceMusicPlayer.class).create().startCommand(0, 1);
		shadowOf(getMainLooper()).idle();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("broadcasts"))))
		{
			// A blank line splits into a single empty word, which no branch handles, though the
			// looper is still idled afterwards.
			String[] words = line.trim().split("\\s+");
			if (words[0].equals("wait"))
			{
				//歌词用墙上时钟，播放器用主线程时钟
				long millis = (long) (Double.parseDouble(words[1]) * 1000);
				Thread.sleep(millis);
				shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
			}
			else if (words[0].equals("restart"))
			{
				service.destroy();
				service = Robolectric.buildService(ServiceMusicPlayer.class).create().startCommand(0, 1);
			}
			else if (!words[0].isEmpty())
			{
				Intent intent = new Intent(words[0]);
				ArrayList<Song> songs = new ArrayList<Song>();
				for (int i = 1; i < words.length; i++)
				{
					// The word is split at the first = only, so a path may itself contain =; every
					// word after the action needs one.
					String[] pair = words[i].split("=", 2);
					try
					{
						intent.putExtra(pair[0], Integer.parseInt(pair[1]));
					}
					catch (NumberFormatException e)
					{
						// A value that is not an integer marks a song; for example,
						// "Rain=/music/Rain.mp3" adds Rain with that path.
						songs.add(new Song(pair[0], pair[1]));
					}
				}
				if (!songs.isEmpty())
				{
					intent.putExtra("musicResult", songs);
				}
				context.sendBroadcast(intent);
			}
			shadowOf(getMainLooper()).idle();
		}
		service.destroy();
	}
}
