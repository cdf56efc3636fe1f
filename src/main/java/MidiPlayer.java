/*
 * Plays MIDI music and short tones through the MIDP media API and triggers device vibration, each
 * gated by MainCanvas flags. Only one Player is held at a time: playMidi releases the previous
 * one, then builds and starts a new one and keeps its VolumeControl so setVolume can change the
 * level later. playLoop and playOnce start music only when nothing is already playing, and reset
 * and dispose release the player. Errors from media and vibration calls are caught.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer 
{
	private Player player = null;
	private VolumeControl volumeControl = null;
	private GameMidlet app;
	private volatile int playState = 0;

	
	private static final byte[] payloadA = new byte[]{
			 2 ,74 ,58 ,64 ,4 ,0 ,71 ,28 ,98 ,6 ,24 ,85 ,-124 ,-32 ,85 ,4 ,88 ,69 ,10 ,35 ,2 
			 ,44 ,73 ,-58 ,26 ,-127 ,-60 ,24 ,97 ,-124 ,24 ,-127 ,-122 ,21 ,97 ,56 ,21 ,65 ,22 ,17 ,66 ,13 ,64 ,-45 ,14 
			 ,49 ,36 ,96 ,85 ,-124 ,-32 ,77 ,-123 ,96 ,69 ,0 ,0 
		};
	private static final byte[] payloadB = new byte[]{
			 2 ,74 ,58 ,64 ,4 ,0 ,13 ,28 ,-126 ,41 ,48 ,-126 
			 ,-56 ,35 ,0 ,0 
		};


	MidiPlayer() 
	{
		// GameMidlet.instance must already be set, because vibrate passes app to
		// Display.getDisplay.
		app = GameMidlet.instance;
	}


	public void playMidi(String resourceFileName, int repeatCount) 
	{
		// With music off this returns before releasePlayer, so any player already running keeps
		// playing.
		if (!MainCanvas.musicOn) return;
		
		// Releasing first keeps a single Player alive, so a new track replaces the old one.
		releasePlayer();
		try 
		{
				player = Manager.createPlayer(getClass().getResourceAsStream(resourceFileName), "audio/midi");
	
				player.realize();
				player.prefetch();	
				
				volumeControl = (VolumeControl) player.getControl("VolumeControl");
				player.setLoopCount(repeatCount);
				player.start();
				volumeControl.setLevel(MainCanvas.musicVolume);
				
		}
		catch (Exception e) {
			System.out.println(e);
		}
	}


	public void setVolume(int volume)
	{
		if (!MainCanvas.musicOn) return;
		
		if (volumeControl != null) 
		{
			volumeControl.setLevel(volume);
		}
	}


	public boolean isPlaying() 
	{
		if (player == null) return false;
		
		int state = player.getState();
		// STARTED is compared as a state value, so a realized or prefetched player that is not
		// started counts as not playing.
		return (state & Player.STARTED) == Player.STARTED;

	}
	
	void vibrate()
	{
		if (!MainCanvas.vibrationOn) return;

		try {
			Display.getDisplay(app).vibrate(250);
			DeviceControl.startVibra(100, 300);
		}
		catch(Exception e) {}
	}
	void reset() 
	{
		releasePlayer();
	}

	void onShow() {
	}
	/**
	 * Stop comes before deallocate and close, and any failure is ignored so reset and dispose
	 * never throw.
	 */
	void releasePlayer() 
	{
		try {
		if (player != null) {
			player.stop();
			player.deallocate();
			player.close();
			player = null;
		}   
		} catch(Exception e)
		{}
	}

	void onPause() {
	}

	void dispose() 
	{
		releasePlayer();
	}

	void onResume() 
	{
	}

	void onHide() {
	}

	void pulse() {
		vibrate();
	}

	void onStart() {
	}
	void playLoop() {
		if (!isPlaying()) {
			// A loop count of -1 repeats the track until the player is stopped or released.
			playMidi("/m.mid", -1);
		}
	}

	/** A short tone at the music volume, while music is on. */
	private void tone(int note, int duration) {
		if (!MainCanvas.musicOn) return;

		try {
			// The note is a MIDI note number where 60 is middle C, so 48 is an octave below it;
			// duration is in milliseconds.
			Manager.playTone(note, duration, MainCanvas.musicVolume);
		}
		catch(Exception e) {}
	}

	void playLifeLost() {
		pulse();
		tone(48, 400);
	}

	void playGameOver() {
		tone(36, 800);
	}

	void playBonus() {
		tone(84, 150);
	}

	void playFill() {
		tone(72, 120);
	}

	void playCapture() {
		tone(79, 100);
	}

	void playOnce() {
		if (!isPlaying()) {
			playMidi("/m.mid", 1);
		}
	}

}
