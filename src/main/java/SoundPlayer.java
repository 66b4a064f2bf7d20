/*
 * Plays sound clips held as byte arrays through MIDP media players, keeping one current sound
 * shared by all instances. play interrupts the current sound only for a higher priority, or once
 * that sound is no longer started. It then creates the player on demand, waits for prefetch, sets
 * the volume and starts a single play. createPlayer records each new player in a shared five-slot
 * pool and closes the least used pooled player when no slot is free.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
   /**
    * Multiplied by the per-type level to give the volume level: by default 10 * 5 = 50.
    */
   public static byte volumeScale = 10;
   private static final int[] volumeLevels = new int[]{5, 5, 5};
   /**
    * mimeIndex indexes both this table and volumeLevels: 0 is AMR, 1 MIDI and 2 a tone sequence.
    */
   private static final String[] mimeTypes = new String[]{"audio/amr", "audio/midi", "audio/x-tone-seq"};
   public Player player = null;
   private static SoundPlayer current = null;
   private static VolumeControl volumeControl = null;
   private byte[] data = null;
   private int mimeIndex = 0;
   private byte priority = 0;
   /**
    * Counts each play call that passed the priority test, whether or not a player could be made;
    * eviction picks the lowest count.
    */
   private int useCount = 0;
   private static SoundPlayer[] pool = new SoundPlayer[5];

   public SoundPlayer() {
   }

   public SoundPlayer(byte[] source, int mimeType) throws IOException {
      this.setSource(source, mimeType);
   }

   /**
    * Only stores the reference, and no player exists until the first play.
    */
   private void setSource(byte[] source, int mimeType) throws IOException {
      this.data = source;
      this.mimeIndex = mimeType;
   }

   public final void release() {
      this.stopIfCurrent();
      this.data = null;
      // With data cleared, later play calls do nothing.
      this.releasePlayer();
   }

   public final void play(int newPriority) {
      if(GameData.musicOn) {
         if(this.data != null) {
            // An equal or lower priority never interrupts a sound that is still started.
            if(current == null || current.priority < newPriority || current.player == null || current.player.getState() != Player.STARTED) {
               this.priority = (byte)newPriority;

               try {
                  // Stopping first clears current and volumeControl before this sound takes over.
                  stopCurrent();
                  if(this.player == null) {
                     this.createPlayer();
                  }

                  current = this;
                  if(this.player != null) {
                     this.player.realize();
                     this.player.prefetch();

                     // Waits for PREFETCHED before reading controls and starting.
                     while(this.player.getState() != Player.PREFETCHED) {
                        Thread.yield();
                     }

                     // getControl returns null when the player has no volume control, and
                     // applyVolume then does nothing.
                     volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
                     applyVolume();
                     // Rewinds so a replayed clip starts from the beginning, and a loop count of 1
                     // plays it once.
                     this.player.setMediaTime(0L);
                     this.player.setLoopCount(1);
                     this.player.start();
                  }
               } catch (Exception ex) {
                  // On any media failure the player is closed and dropped, and the next play tries
                  // to create it again.
                  if(this.player != null) {
                     this.player.close();
                  }

                  this.player = null;
               }

               ++this.useCount;
            }
         }
      }
   }

   public final Player createPlayer() {
      if(this.player != null) {
         return this.player;
      } else {
         // take a free pool slot, or evict the least used player
         int slot = 0;
         int index;
         // Uses slot 0 when it is empty. Otherwise it takes the first empty slot, or else the
         // lowest useCount, with ties going to the lower index. A slot whose owner has no player
         // (released, or failed) counts as empty.
         if(pool[0] != null && pool[0].player != null) {
            search: {
               slot = 0;

               for(index = 1; index < pool.length; ++index) {
                  if(pool[index] == null || pool[index].player == null) {
                     slot = index;
                     break search;
                  }

                  if(pool[index].useCount < pool[slot].useCount) {
                     slot = index;
                  }
               }
            }
         }

         // The evicted owner keeps its data but loses its player, so its next play creates a new
         // one.
         if(pool[slot] != null && pool[slot].player != null) {
            pool[slot].player.deallocate();
            pool[slot].player.close();
            pool[slot].player = null;
         }

         try {
            // If creation fails, the slot keeps its old owner, whose player is now null, so the
            // slot counts as empty.
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.data), mimeTypes[this.mimeIndex]);
            pool[slot] = this;
         } catch (Exception ex) {
            ;
         }

         return this.player;
      }
   }

   public final void stopIfCurrent() {
      if(this == current) {
         stopCurrent();
      }

   }

   private static void stopCurrent() {
      if(current != null) {
         if(current.player != null) {
            try {
               current.player.stop();

               // Busy-waits until the stop takes effect, so a new sound does not start over one
               // still playing.
               while(current.player.getState() == Player.STARTED) {
                  Thread.yield();
               }
            } catch (MediaException ex) {
               ;
            }
         }

         current = null;
         volumeControl = null;
      }
   }

   private static void applyVolume() {
      if(volumeControl != null && current != null) {
         // MIDP volume levels run from 0 to 100.
         volumeControl.setLevel(volumeScale * volumeLevels[current.mimeIndex]);
      }

   }

   private void releasePlayer() {
      this.stopIfCurrent();
      if(this.player != null) {
         this.player.deallocate();
         this.player.close();
         this.player = null;
      }

      volumeControl = null;
   }

   static {
      try {
         Player tonePlayer;
         (tonePlayer = Manager.createPlayer("device://tone")).prefetch();
         tonePlayer.deallocate();
         tonePlayer.close();
      } catch (Exception ex) {
         ;
      }

      for(int index = 0; index < pool.length; ++index) {
         pool[index] = null;
      }

   }
}
