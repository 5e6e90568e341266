/*
 * Plays a sound resource on a new background thread for each call. Each play uses its own
 * one-stream SoundPool, which is released after a fixed wait.
 */
package com.rentatec;

import android.media.AudioManager;
import android.media.SoundPool;

public class AlertSound
{
	private void playSoundBlocking( int resid ) throws InterruptedException
	{
		SoundPool sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		int id = sp.load(FlyMeApplication.getInstance(), resid, 1);
	
		// load works asynchronously and play returns 0 until the sample is ready, so play is
		// retried up to three times 100 ms apart, then given up silently.
		for (int i=0; i<3; i++)
		{
			Thread.sleep(100);
			int playing = sp.play(id, 1, 1, 0, 0, 1);
			if (playing != 0)
				break;
		}
	
		// The pool is kept alive for 2 seconds so the sound can play before release stops it.
		Thread.sleep(2000);
		sp.release();
	}
	
	private void playSoundTimed( int resid, int repeat, int duration ) throws InterruptedException
	{
		SoundPool sp = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		int id = sp.load(FlyMeApplication.getInstance(), resid, 1);
	
		for (int i=0; i<3; i++)
		{
			Thread.sleep(100);
			int playing = sp.play(id, 1, 1, 0, repeat, 1);
			if (playing != 0)
				break;
		}
		
		// release ends any playback still running once duration, in milliseconds, has passed,
		// including unfinished repeats.
		Thread.sleep(duration);
		sp.release();
	}
	
	private void playSoundSafely( int resid )
	{
		try
		{
			playSoundBlocking(resid);
		}
		catch (InterruptedException e)
		{}
	}
	
	private void playSoundTimedSafely( int resid, int repeat, int duration )
	{
		try
		{
			playSoundTimed(resid, repeat, duration);
		}
		catch (InterruptedException e)
		{}
	}
	
	public void playSoundAsync( int resid )
	{
		new Thread(() -> playSoundSafely(resid)).start();
	}
	
	public void playSoundTimedAsync( int resid, int repeat, int duration )
	{
		new Thread(() -> playSoundTimedSafely(resid, repeat, duration)).start();
	}
}
