/*
 * Pairs a song's name with its file path, and is Serializable so that lists of songs can be sent
 * in intents as extras.
 */
package com.sytario.musicplayer;

import java.io.Serializable;

/**歌曲：名称和路径*/
public class Song implements Serializable
{
	String name;
	String path;
	public Song(String name,String path)
	{
		this.name = name;
		this.path = path;
	}
	public String getName()
	{
		return name;
	}
	public String getPath()
	{
		return path;
	}
}
