/*
 * Keeps a running average of a value for each of eight 45-degree heading sectors, with minimum,
 * maximum and mean over all non-zero sectors; reads blend a sector with its nearer neighbour.
 */
package com.rentatec;

public class HeadingHistogram {
   public float maxValue;
   public float minValue;
   public float avgValue;
   /**
    * Caps the stored count, so once reached each new sample weighs 1/(limit+1) in its bin.
    */
   private final int sampleLimit;
   private final int[] sampleCounts;
   protected float[] binValues;

   public HeadingHistogram(int sampleLimit) {
      this.sampleLimit = sampleLimit;
      this.sampleCounts = new int[8];
      this.binValues = new float[8];
   }

   // heading in degrees is mapped onto 8 bins and blended with the nearer neighbour bin
   public float getSmoothedValue(int heading) {
      // Heading 100 gives 3.11 and bin 3 with weight 0.11 toward bin 4; heading 350 gives 7.78,
      // becoming bin 0 with weight -0.22 toward bin 7.
      float position = (float)heading * 8.0F / 360.0F;
      int bin = Math.round(position);
      if (bin == 8) { // just below north: bin 0, blended with bin 7
         bin = 0;
         position -= 8.0F;
      }
      // A bin with fewer than three samples reads as 0.
      if (this.sampleCounts[bin] < 3) {
         return 0.0F;
      } else {
         float value = this.binValues[bin];
         float weight = position - (float)bin;
         float neighbour;
         if (weight > 0.0F) {
            int next = bin + 1;
            if (next == 8) {
               next = 0;
            }

            neighbour = this.binValues[next];
         } else {
            weight = -weight;
            bin += -1;
            if (bin < 0) {
               bin = 7;
            }

            neighbour = this.binValues[bin];
         }

         // A zero neighbour counts as empty and does not pull the result down.
         if (neighbour == 0.0F) {
            return value;
         } else {
            return (value + neighbour * weight) / (weight + 1.0F);
         }
      }
   }

   public void addSample(int bin, float value) {
      float previous = this.binValues[bin];
      int count = this.sampleCounts[bin];
      // Count 2 with average 1.0 plus a sample of 4 gives (2 + 4) / 3 = 2.
      this.binValues[bin] = ((float)count * previous + value) / (float)(count + 1);
      if (count < this.sampleLimit) {
         this.sampleCounts[bin] = count + 1;
      }

      // Zero bins are skipped; when all are zero the previous statistics stay.
      float min = 99999.0F;
      float sum = 0.0F;
      float max = 0.0F;
      int used = 0;

      for(int index = 0; index < 8; ++index) {
         float binValue = this.binValues[index];
         if (binValue != 0.0F) {
            if (binValue >= max) {
               max = binValue;
            }

            if (binValue <= min) {
               min = binValue;
            }

            sum += binValue;
            ++used;
         }
      }

      if (used > 0) {
         this.minValue = min;
         this.maxValue = max;
         this.avgValue = sum / (float)used;
      }

   }
}
