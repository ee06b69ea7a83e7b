package com.nokia.mid.sound;

/**
 * Stand-in for the phone's speaker from the Nokia UI API, which no package registry serves.
 * It keeps the tune, gain and playing state the game sets, and makes no sound.
 */
public class Sound {
	private byte[] data;
	private int gain = 255;
	private boolean playing;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loop) {
		playing = data != null && gain > 0;
	}

	public void stop() {
		playing = false;
	}
}
