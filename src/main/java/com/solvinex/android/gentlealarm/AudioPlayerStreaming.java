/*
 * Adds nothing to AudioPlayerMP: the constructor only forwards the context, so a stream sound type
 * gets its own player class while every call runs the inherited code.
 */
package com.solvinex.android.gentlealarm;

import android.content.Context;

/**
 * Player for SoundType.STREAM before Honeycomb (AudioPlayer.createAudioPlayer). The playlist
 * (.m3u/.pls) lookup is done in AudioPlayer.init(), and AudioPlayerMP plays the resulting http
 * stream with setDataSource(uri) without looping, so this class adds nothing to it. The
 * constructor must stay empty: createAudioPlayer sets the fields and calls init() afterwards.
 */
class AudioPlayerStreaming extends AudioPlayerMP
{
	AudioPlayerStreaming(Context context)
	{
		super(context);
	}
}
