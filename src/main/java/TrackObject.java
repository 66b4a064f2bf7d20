/*
 * Base for objects placed on the track. reset sets the track position, height and distance, and
 * update projects these to screen coordinates each tick from the StageScene camera and track
 * curve. update also picks a tile frame from the segment under the object and a bottom clip row
 * from the track gaps. draw uses these to paint a filled ellipse under the object, while
 * subclasses paint their sprites in drawOverlay.
 */
import javax.microedition.lcdui.Graphics;

public class TrackObject {
    public int distance;
    public int depth;
    public int trackPos;
    public int lane;

    public SpriteSheet model;
    public int shapeType;
    public int screenX;
    public int screenY;
    public int screenBaseY;
    public int renderScale;
    public int animFrame;
    public int frameIndex;
    public boolean active = false;

    public boolean ready = false;

    public int mask = 7168;

    public int clipBottom;

    public void reset(int xPos, int yPos, int zPos) {
        trackPos = xPos;
        depth = yPos;
        distance = zPos;
        animFrame = 0;
        active = true;
    }

    public void update() {
        screenX = MainCanvas.screenWidth / 2;
        screenBaseY = MainCanvas.screenHeight - 80;

        int trackRelZ = distance - StageScene.cameraZ;
        // lane is reused three times. It is first distance/128 for the slope term, then the scale
        // 131072/trackRelZ for the x offset, and finally two thirds of that scale, stored for
        // subclasses.
        lane = trackRelZ / 128;

        int cameraTrackHeight = StageScene.trackY(distance) - StageScene.horizonZBase - GameData.mulFixed(lane, StageScene.slopeStep) * 32;

        int targetTrackHeight = 22528 + (trackRelZ - 5120) / 20;
        int heightDiff = targetTrackHeight - cameraTrackHeight;

        int verticalPerspectiveOffset = heightDiff - depth;
        int cameraZScreenYOffset = 128 * GameData.divFixed(verticalPerspectiveOffset, trackRelZ);
        int perspectiveScaleY = 128 * GameData.divFixed(heightDiff, trackRelZ);

        lane = GameData.divFixed(131072, trackRelZ);

        int slopeAtZ = StageScene.trackX(distance);

        int slopeRelativeToCameraZ = slopeAtZ - GameData.mulFixed(trackRelZ - 32768, StageScene.horizonXStep / 32) - StageScene.horizonXBase;

        int cameraXOffset = StageScene.cameraX + slopeRelativeToCameraZ;

        int xScreenOffset = GameData.mulFixed(cameraXOffset - trackPos, lane);

        screenY = screenBaseY + (perspectiveScaleY >> 10);
        screenX -= xScreenOffset >> 10;
        screenBaseY += cameraZScreenYOffset >> 10;

        lane = lane * 2 / 3;

        int rawCol = GameData.mulFixed(trackPos, 1400) * 4 / 128;
        int col = (rawCol >> 10) + 2;

        int segIdx = (distance >> 10) / 32;
        // Subtracting once wraps a distance from one lap past the end back to the start.
        if (segIdx >= StageScene.segmentCount) segIdx -= StageScene.segmentCount;

        // Clamped to 0..3 because tileMap holds four entries per segment group.
        if (col < 0) col = 0;
        if (col > 3) col = 3;

        int group = StageScene.segmentTypes[segIdx];
        frameIndex = StageScene.tileMap[group * 4 + col];

        clipBottom = 80;
        // This takes the smallest gapY among the leading gaps whose gapX is at or before
        // trackRelZ, and stops at the first gap that is not, so gaps must be in ascending gapX
        // order. The result is then measured from screenHeight - 80.
        for (int i = 0; i < StageScene.gapCount; i++) {
            if (trackRelZ >= StageScene.gapX[i]) {
                int bot = StageScene.gapY[i];
                if (bot < clipBottom) clipBottom = bot;
            } else {
                break;
            }
        }
        clipBottom = MainCanvas.screenHeight - 80 + clipBottom;
    }

    public void draw(Graphics g) {
        if (screenY > clipBottom || model == null) {
            return;
        }
        // A tileMap value of 99 suppresses drawing.
        if (frameIndex == 99) return;

        g.setClip(0, 0, MainCanvas.screenWidth, clipBottom);

        short[] rect = model.getFrameRect(animFrame + 1);
        // The ellipse is three quarters of the frame width and half that high, e.g. a width of 40
        // gives 30 by 15.
        int radiusX = (3 * rect[2]) / 4;
        int radiusY = (3 * radiusX) / 6;

        g.setColor(StageScene.horizonColors[StageScene.worldType]);
        g.fillArc(screenX - radiusX / 2, screenY - 1 - radiusY / 2, radiusX, radiusY, 0, 360);
    }

    /**
     * Empty hook that subclasses override to draw their sprites.
     */
    public void drawOverlay(Graphics g) {
    }
}
