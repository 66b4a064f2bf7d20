/*
 * Runs an enemy that closes in on the hero along the track and slides sideways to a strike spot
 * beside the hero. It then fires a short jagged bolt whose tip is tested against the hero's box
 * every strike frame. state separates closing in (0) from engaged (positive). phase counts down a
 * strike: 38 waits for alignment, 37 to 30 winds up while steering continues, and 29 to 1 is the
 * strike. timer counts engaged frames and, past 150, sends the enemy away. update computes targetX
 * and targetY, and drawOverlay reads them together with the wobble jitter.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ScorpionEnemy extends TrackObject {
   public static SpriteSheet scorpidSprites = null;
   public static int instanceCount = 0;
   public int ySpeed;
   public int xSpeed;
   public int facingRight;
   public int state;
   public int phase;
   public int timer;
   public int targetX;
   public int targetY;
   public int wobbleX;
   public int wobbleY;
   public int wobbleZ;
   public int wobbleA;
   public int wobbleB;
   public int wobbleC;

   public static void loadScorpid() {
      try {
         scorpidSprites = ResourceLoader.loadSpriteSheet("/scorpid.s2", true, scorpidSprites);
      } catch (IOException ex) {
         ;
      }
   }

   public ScorpionEnemy() {
      this.shapeType = 2;
      this.ready = true;
   }

   public final void reset(int x, int y, int z) {
      super.reset(x, y, z);
      this.model = scorpidSprites;
      this.ySpeed = 512;
      // Counts every reset across all instances.
      ++instanceCount;
      // Scale 3072 on the last stage (stageIndex 14), 1365 elsewhere.
      this.renderScale = StageScene.stageIndex == 14?3072:1365;
      // Motion, facing and strike state all start at zero, whatever ySpeed was set to above.
      this.ySpeed = this.xSpeed = this.facingRight = this.state = this.phase = this.timer = 0;
   }

   public final void update() {
      int heroX = HugoPlayer.drawX;
      int heroDistance = HugoPlayer.scrollX;
      // The two strike positions sit 10240 on either side of the hero's x.
      int leftSlot = heroX - 10240;
      int rightSlot = heroX + 10240;
      int leftGap;
      if((leftGap = leftSlot - this.trackPos) < 0) {
         leftGap = -leftGap;
      }

      int rightGap;
      if((rightGap = rightSlot - this.trackPos) < 0) {
         rightGap = -rightGap;
      }

      // nearestGap is measured before this frame's move and drives the 2048 alignment checks
      // below.
      int nearestGap = leftGap < rightGap?leftGap:rightGap;
      // Steering runs only when idle or at phase 30 and above, so the enemy holds its sideways
      // position during the strike itself.
      if(this.phase == 0 || this.phase >= 30) {
         // steer toward the nearer side of the hero
         int slot = leftGap < rightGap?leftSlot:rightSlot;
         // Outside an 8192 dead zone around the slot it accelerates 64 per frame up to ±1024.
         // Inside the zone it brakes 256 per frame toward zero: for example, 300 becomes 44 and
         // then 0.
         if(this.trackPos < slot - 8192) {
            this.xSpeed += 64;
            if(this.xSpeed > 1024) {
               this.xSpeed = 1024;
            }
         } else if(this.trackPos > slot + 8192) {
            this.xSpeed -= 64;
            if(this.xSpeed < -1024) {
               this.xSpeed = -1024;
            }
         } else if(this.xSpeed > 0) {
            this.xSpeed -= 256;
            if(this.xSpeed < 0) {
               this.xSpeed = 0;
            }
         } else {
            this.xSpeed += 256;
            if(this.xSpeed > 0) {
               this.xSpeed = 0;
            }
         }

         // Braking can stop it inside the dead zone but more than 2048 from the slot. It then
         // creeps at 256 so it can still reach the 2048 window a strike needs.
         if(nearestGap >= 2048 && this.xSpeed == 0) {
            this.xSpeed = this.trackPos > slot?-256:256;
         }

         this.trackPos += this.xSpeed;
      }

      // A negative ySpeed increases distance.
      this.distance -= this.ySpeed;
      if(this.state == 0) {
         // Within 204800 of the hero it speeds up by 256 per frame, up to three quarters of
         // speedRate. For example, speedRate 2048 caps ySpeed at -1536.
         if(this.distance < heroDistance + 204800) {
            this.ySpeed -= 256;
            if(this.ySpeed < -HugoPlayer.speedRate * 3 / 4) {
               this.ySpeed = -HugoPlayer.speedRate * 3 / 4;
            }
         }

         // Closer than 76800 it engages and starts a wind-up at phase 35. That reaches the
         // phase-30 check five frames later.
         if(this.distance < heroDistance + 76800) {
            this.state = 1;
            this.phase = 35;
         }
      } else if(this.state > 0) {
         // It retreats after 150 engaged frames, or when the hero is hit or falling while phase is
         // below 19 or parked at 38. Then ySpeed rises by 256 per frame and phase is held at 38.
         // Setting timer to 151 keeps this branch taken from then on.
         if(this.timer > 150 || (HugoPlayer.hitTimer > 0 || HugoPlayer.fallReset < 0) && (this.phase < 19 || this.phase == 38)) {
            this.ySpeed += 256;
            this.phase = 38;
            this.timer = 151;
         } else {
            // Otherwise it matches the hero's speed to stay alongside. If the hero glides, timer
            // 151 makes the next frame start the retreat.
            this.ySpeed = -HugoPlayer.speedRate;
            if(HugoPlayer.gliding) {
               this.state = 1;
               this.timer = 151;
            }
         }
      }

      // The timer advances on every frame with a positive phase. Phases 1 to 37 count down by one,
      // and 38 waits below for alignment.
      if(this.phase > 0) {
         ++this.timer;
         if(this.phase < 38) {
            --this.phase;
            // Phase 0 ends a strike and parks it at 38. At 30 the wind-up ends, and if the enemy
            // is more than 2048 from a slot it aborts to 38 instead of striking.
            if(this.phase <= 0 || this.phase == 30 && nearestGap > 2048) {
               this.phase = 38;
            }

            // Each wobble value takes a step of randomInt(3) - 1 every frame and is clamped to
            // -4..4.
            this.wobbleX += GameData.randomInt(3) - 1;
            if(this.wobbleX < -4) {
               this.wobbleX = -4;
            }

            if(this.wobbleX > 4) {
               this.wobbleX = 4;
            }

            this.wobbleY += GameData.randomInt(3) - 1;
            if(this.wobbleY < -4) {
               this.wobbleY = -4;
            }

            if(this.wobbleY > 4) {
               this.wobbleY = 4;
            }

            this.wobbleZ += GameData.randomInt(3) - 1;
            if(this.wobbleZ < -4) {
               this.wobbleZ = -4;
            }

            if(this.wobbleZ > 4) {
               this.wobbleZ = 4;
            }

            this.wobbleA += GameData.randomInt(3) - 1;
            if(this.wobbleA < -4) {
               this.wobbleA = -4;
            }

            if(this.wobbleA > 4) {
               this.wobbleA = 4;
            }

            this.wobbleB += GameData.randomInt(3) - 1;
            if(this.wobbleB < -4) {
               this.wobbleB = -4;
            }

            if(this.wobbleB > 4) {
               this.wobbleB = 4;
            }

            this.wobbleC += GameData.randomInt(3) - 1;
            if(this.wobbleC < -4) {
               this.wobbleC = -4;
            }

            if(this.wobbleC > 4) {
               this.wobbleC = 4;
            }
         } else if(nearestGap < 2048 && this.xSpeed == 0) {
            this.xSpeed = 0;
            this.phase = 37;
            this.wobbleX = GameData.randomInt(3) - 1;
            this.wobbleY = GameData.randomInt(3) - 1;
            this.wobbleZ = GameData.randomInt(3) - 1;
            this.wobbleA = GameData.randomInt(3) - 1;
            this.wobbleB = GameData.randomInt(3) - 1;
            this.wobbleC = GameData.randomInt(3) - 1;
         }
      }

      if(this.phase == 0 || this.phase >= 30) {
         // Facing is frozen during the strike, so the bolt keeps its side.
         this.facingRight = this.trackPos < heroX?1:0;
      }

      super.update();
      this.animFrame = this.lane * 11 >> 10;
      if(this.animFrame < 0) {
         this.animFrame = 0;
      }

      if(this.animFrame >= 11) {
         this.animFrame = 10;
      }

      if(this.phase != 0 && this.phase < 30) {
         // The bolt tip sits 40 pixels to the facing side of the enemy's screen x, plus wobbleB.
         // Its height is the hero's centerY plus wobbleC - 10.
         this.targetX = this.facingRight == 0?this.screenX - 40 - this.wobbleB:this.screenX + 40 + this.wobbleB;
         this.targetY = HugoPlayer.centerY + this.wobbleC - 10;
         int heroScreenX = HugoPlayer.screenX;
         int heroShadowY = HugoPlayer.shadowY;
         // the strike hits when its tip lands inside the hero's box
         if(this.targetX >= heroScreenX - 48) {
            if(this.targetX <= heroScreenX + 48) {
               if(this.targetY >= heroShadowY - 32) {
                  if(this.targetY <= heroShadowY) {
                     HugoPlayer.handleEvent(this.shapeType, -1);
                  }
               }
            }
         }
      }
   }

   public final void drawOverlay(Graphics g) {
      int top;
      if((top = this.screenBaseY - this.model.frameSize[3]) <= this.clipBottom) {
         g.setClip(0, 0, MainCanvas.screenWidth, this.clipBottom);
         // The sprite is mirrored when facing left.
         this.model.drawFrame(g, this.screenX - this.model.frameSize[2] / 2, top, this.animFrame + 1, this.facingRight == 0);
         if(this.phase > 0 && this.phase < 30) {
            // strike drawn as three jittered segments in three color layers
            int startX = this.screenX;
            // The bolt starts 12 pixels below the sprite top, at the enemy's screen x.
            top += 12;
            int endX = this.targetX;
            int endY = this.targetY;
            // The line is split into thirds, and the two bend points are moved by the wobbles. For
            // example, from (100,50) to (160,80) the step is (20,10), so bend one is (120,60) plus
            // wobbleX and wobbleY.
            int stepX = (endX - startX) / 3;
            int stepY = (endY - top) / 3;
            int knee1X = startX + stepX + this.wobbleX;
            int knee1Y = top + stepY + this.wobbleY;
            int knee2X = endX - stepX + this.wobbleZ;
            int knee2Y = endY - stepY + this.wobbleA;
            int outerRed = 76;
            int outerGreen = 10;
            int outerBlue = 60;
            int midRed = 228;
            int midGreen = 30;
            int midBlue = 188;
            int coreRed = 255;
            int coreBlue = 200;
            int coreGreen = 255;
            int blend;
            // In phases 29 to 25 each channel is lifted toward 255 by blend = (phase - 24) * 1024
            // / 6. Phase 29 gives 853, so outerRed becomes 76 + (179 * 853 >> 10) = 225. A full
            // 1024 would make every layer white.
            if(this.phase > 24) {
               blend = (this.phase - 24 << 10) / 6;
               outerRed += 179 * blend >> 10;
               outerGreen += 245 * blend >> 10;
               outerBlue += 195 * blend >> 10;
               midRed += 27 * blend >> 10;
               midGreen += 225 * blend >> 10;
               midBlue += 67 * blend >> 10;
               coreRed += 0 * blend >> 10;
               coreBlue += 55 * blend >> 10;
               coreGreen += 0 * blend >> 10;
            } else if(this.phase < 6) {
               blend = (6 - this.phase << 10) / 12 + 512;
               outerRed = outerRed * blend >> 10;
               outerGreen = outerGreen * blend >> 10;
               outerBlue = outerBlue * blend >> 10;
               midRed = midRed * blend >> 10;
               midGreen = midGreen * blend >> 10;
               midBlue = midBlue * blend >> 10;
               coreRed = coreRed * blend >> 10;
               coreBlue = coreBlue * blend >> 10;
               coreGreen = coreGreen * blend >> 10;
            }

            // Layers are drawn widest first so the brighter inner ones cover them: x offsets of
            // ±2, then ±1, then the centre line, giving a bolt five pixels wide.
            g.setColor(outerRed, outerGreen, outerBlue);
            g.drawLine(startX - 2, top, knee1X - 2, knee1Y);
            g.drawLine(startX + 2, top, knee1X + 2, knee1Y);
            g.drawLine(knee1X - 2, knee1Y, knee2X - 2, knee2Y);
            g.drawLine(knee1X + 2, knee1Y, knee2X + 2, knee2Y);
            g.drawLine(knee2X - 2, knee2Y, endX - 2, endY);
            g.drawLine(knee2X + 2, knee2Y, endX + 2, endY);
            g.setColor(midRed, midGreen, midBlue);
            g.drawLine(startX - 1, top, knee1X - 1, knee1Y);
            g.drawLine(startX + 1, top, knee1X + 1, knee1Y);
            g.drawLine(knee1X - 1, knee1Y, knee2X - 1, knee2Y);
            g.drawLine(knee1X + 1, knee1Y, knee2X + 1, knee2Y);
            g.drawLine(knee2X - 1, knee2Y, endX - 1, endY);
            g.drawLine(knee2X + 1, knee2Y, endX + 1, endY);
            g.setColor(coreRed, coreGreen, coreBlue);
            g.drawLine(startX, top, knee1X, knee1Y);
            g.drawLine(knee1X, knee1Y, knee2X, knee2Y);
            g.drawLine(knee2X, knee2Y, endX, endY);
         }
      }

   }
}
