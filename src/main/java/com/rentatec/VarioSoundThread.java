/*
 * Background thread that turns averaged vertical speed into beeps: lift above 0.1 beeps faster and
 * higher as it grows, sink below the threshold plays a lower sink tone, anything between is
 * silent. Only one thread is meant to run; stopSounds clears instance and the loop ends on its
 * next pass because it runs while instance is this thread.
 */
package com.rentatec;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.rentatec.flyme.R;

import filters.TimedAverage;

public class VarioSoundThread extends Thread {
   private static SoundPool soundPool;
   private static VarioSoundThread instance;
   private static int beep200Id;
   private static int beep100Id;
   private static int sinkId;
   private static float pitch;
   private static float volume = 1.0F;
   private static float sinkThreshold;
   private static float averageLift;
   private static float beepRate;
   /**
    * Averages vario readings over a 1000 window, fed with millisecond timestamps.
    */
   private static final TimedAverage liftAverager = new TimedAverage(1000);

   private void updateAverageLift() {
      averageLift = liftAverager.add(FlyMeApplication.varioFilter.getVario(), System.currentTimeMillis());
   }

   public static void startSounds(Context context) {
      // A positive sink setting is clamped to 0, so the sink tone never sounds in lift.
      sinkThreshold = (float)Settings2.sinkThreshold;
      if (sinkThreshold > 0.0F) {
         sinkThreshold = 0.0F;
      }

      // Volume 0 to 100 maps to 0.0 to 1.0; a volume of 0 stops the thread instead.
      if (Settings2.varioVolume > 0) {
         volume = (float)Settings2.varioVolume / 100.0F;
         if (soundPool == null) {
            // Created once with a single stream, so a new beep replaces one still playing.
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            beep200Id = soundPool.load(context, R.raw.b200, 1);
            beep100Id = soundPool.load(context, R.raw.b100, 1);
            sinkId = soundPool.load(context, R.raw.sink, 1);
         }

         // Calling startSounds again only updates volume and threshold when a thread is already
         // running.
         if (instance == null) {
            instance = new VarioSoundThread();
            instance.start();
         }
      } else {
         stopSounds();
      }

   }

   public static void stopSounds() {
      instance = null;
   }

   @Override
   public void run() {
      try {
         while(instance == this) {
            this.updateAverageLift();
            float sleepMillis;
            if (Settings2.varioQuietOnGround && !FlyMeApplication.flightRecorder.isThermal()) {
               // On the ground the thread stays quiet and checks again every 3 seconds.
               sleepMillis = 3000.0F;
            } else if (averageLift > 0.1F) {
               // stronger lift gives faster beeps and a higher pitch
               beepRate = (averageLift < 2.0F ? averageLift * 2.0F : 5.0F + (averageLift - 2.0F) * 1.1F) * 1.2F + 1.2F;
               sleepMillis = 1000.0F / beepRate;
               pitch = 1.0F;
               if (averageLift > 2.0F) {
                  // Lift 3 gives pitch 1 + e/100, about 1.027; the cap of 2 is reached near lift
                  // 6.6.
                  pitch += (float)Math.exp((double)(averageLift - 2.0F + 0.0F)) / 100.0F;
                  if (pitch > 2.0F) {
                     pitch = 2.0F;
                  }
               }

               int soundId;
               // Slow rates use the longer b200 beep; above about 2.86 beeps/s the shorter b100.
               if (sleepMillis > 350.0F) {
                  soundId = beep200Id;
               } else {
                  soundId = beep100Id;
               }

               soundPool.play(soundId, volume, volume, 0, 0, pitch);
            } else if (averageLift < sinkThreshold) {
               // With threshold -2 and lift -3 the depth is 1 and the pitch 0.9; the cap of 5
               // keeps the pitch at 0.5 or above.
               float sinkDepth = -(averageLift - sinkThreshold);
               if (sinkDepth > 5.0F) {
                  sinkDepth = 5.0F;
               }

               pitch = 1.0F - sinkDepth / 10.0F;
               soundPool.play(sinkId, volume, volume, 0, 0, pitch);
               sleepMillis = 200.0F;
            } else {
               sleepMillis = 500.0F;
            }

            try {
               Thread.sleep((long)sleepMillis);
            } catch (InterruptedException ignored) {
            }
         }

      } catch (Exception ignored) {
      }
   }
}
