/*
 * Draws a track object as two side posts in the horizon color joined across the top by a white
 * bar, all sized by perspective from the distance ahead of the camera. The plain draw pass does
 * nothing, so the object shows only in the overlay pass.
 */
import javax.microedition.lcdui.Graphics;

public final class BeamEffect extends TrackObject {
   public BeamEffect() {
      this.shapeType = 8;
   }

   public final void reset(int x, int y, int z) {
      super.reset(x, y, z);
      // Replaces whatever the base reset stored in trackPos and depth with fixed values, so the
      // passed x and z do not decide them.
      this.trackPos = -71680;
      this.depth = 61440;
   }

   public final void update() {
      super.update();
   }

   public final void draw(Graphics g) {
   }

   public final void drawOverlay(Graphics g) {
      if(this.screenBaseY <= this.clipBottom) {
         g.setClip(0, 0, MainCanvas.screenWidth, this.clipBottom);
         int relDistance = this.distance - StageScene.cameraZ;
         // Each size passes a constant and relDistance through divFixed, so all three shrink as
         // the object moves away; the posts are kept at least 1 pixel wide.
         int height = 128 * GameData.divFixed(65536, relDistance) >> 10;
         int width = this.lane * 210 >> 10;
         int railWidth;
         if((railWidth = 128 * GameData.divFixed(5120, relDistance) >> 10) < 1) {
            railWidth = 1;
         }

         int barHeight = 128 * GameData.divFixed(10240, relDistance) >> 10;
         g.setColor(StageScene.horizonColors[StageScene.worldType]);
         g.fillRect(this.screenX - railWidth, this.screenBaseY, railWidth, height);
         g.fillRect(this.screenX + width, this.screenBaseY, railWidth, height);
         g.setColor(16777215);
         g.fillRect(this.screenX, this.screenBaseY, width, barHeight);
      }
   }
}
