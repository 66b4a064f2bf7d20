/*
 * Shares one loaded sprite sheet among track objects that can fall under gravity, bounce and come
 * to rest. Each picks its animation frame from its lane value, clamped to the frame count that
 * loadCredits chose. loadCredits should run before reset, since reset copies the static sheet into
 * model and drawOverlay reads it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class CreditsScene extends TrackObject {
   public static int gravity = 192;
   public static int minFallSpeed = 32;
   public static int frameCount;
   public static SpriteSheet sprites = null;
   public boolean falling;
   public int fallSpeed;

   public static void loadCredits() {
      try {
         sprites = ResourceLoader.loadSpriteSheet("/credits.s2", false, sprites);
      } catch (IOException ex) {
         // A failed load leaves sprites holding its previous value.
         ;
      }

      // 8 animation frames in mode 1, 11 otherwise.
      frameCount = StageScene.mode == 1?8:11;
   }

   public CreditsScene() {
      this.shapeType = 1;
   }

   public final void reset(int x, int y, int z) {
      super.reset(x, y, z);
      this.model = sprites;
      this.falling = false;
      this.fallSpeed = 0;
      this.mask = 12288;
   }

   public final void update() {
      if(this.falling) {
         // Each update subtracts gravity from fallSpeed.
         this.fallSpeed -= gravity;
         this.depth += this.fallSpeed;
         // A landing counts only while moving downward, so the upward step after a bounce does not
         // trigger it again.
         if(this.depth <= 0 && this.fallSpeed < 0) {
            if(this.frameIndex == 99) {
               // With frameIndex 99 there is no bounce, and the object is placed 10240 behind the
               // hero's track position.
               this.distance = HugoPlayer.scrollX - 10240;
            } else {
               // bounce back with half the speed
               this.depth = -this.depth;
               // For example, landing at fallSpeed -600 rebounds at 300. Once a rebound is below
               // minFallSpeed (32), the object rests at depth 0.
               this.fallSpeed = -(this.fallSpeed * 2 / 4);
               if(this.fallSpeed < minFallSpeed) {
                  this.fallSpeed = this.depth = 0;
               }
            }
         }
      }

      super.update();
      // Scales lane over 1024 into a frame: lane 512 with 11 frames gives 512 * 11 >> 10 = 5.
      this.animFrame = this.lane * frameCount >> 10;
      if(this.animFrame < 0) {
         this.animFrame = 0;
      }

      if(this.animFrame >= frameCount) {
         this.animFrame = frameCount - 1;
      }

   }

   public final void drawOverlay(Graphics g) {
      int top;
      if((top = this.screenBaseY - this.model.frameSize[3]) <= this.clipBottom) {
         g.setClip(0, 0, MainCanvas.screenWidth, this.clipBottom);
         // Frames are used 1-based, hence animFrame + 1. The sprite is centred on screenX with its
         // bottom at screenBaseY.
         this.model.drawFrame(g, this.screenX - this.model.frameSize[2] / 2, top, this.animFrame + 1, false);
      }

   }
}
