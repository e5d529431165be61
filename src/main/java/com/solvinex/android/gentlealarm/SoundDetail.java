/*
 * Holds one sound's settings: id, type, uri and volume, plus fade-in, duration and repeat, which
 * the short constructor sets to 0, 0 and true.
 */
package com.solvinex.android.gentlealarm;

class SoundDetail {
	long id;
	Media.SoundType type;
	String uri;
	int volume;
	int fadeIn;
	int duration;
	boolean repeat;
	
	public SoundDetail(long id, Media.SoundType type, String uri, int volume) {
		this.id = id;
		this.type = type;
		this.uri = uri;
		this.volume = volume;
		this.fadeIn = 0;
		this.duration = 0;
		this.repeat = true;
	}
	public SoundDetail(long id, Media.SoundType type, String uri, int volume, int fadeIn, int duration, boolean repeat) {
		this.id = id;
		this.type = type;
		this.uri = uri;
		this.volume = volume;
		this.fadeIn = fadeIn;
		this.duration = duration;
		// A negative id always forces repeat to true.
		this.repeat = (id < 0 ? true: repeat);
	}
}
