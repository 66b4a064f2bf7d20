/*
 * Builds sprite sheets byte by byte in the stream format SpriteSheet reads, using PNG bodies that
 * ImageIO writes and this class trims. It then checks the frame rects and draws frames onto a
 * white 20x4 image, reading pixels back to see where each one landed. A palette-indexed 4x4 grid
 * is packed either as four split frames or as one image cut by cell. Real sheets are loaded
 * through ResourceLoader to check mirrored images and reuse of an already loaded sheet.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Rules of SpriteSheet: sheets built here in the stream format it reads, drawn into images. */
@RunWith(InGame.class)
public class SpriteSheetTest {
    static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, Y = 0xFFFFFF00, W = 0xFFFFFFFF;

    /** A PNG body as the sheets store it: no signature, no closing IEND chunk. */
    private static byte[] png(int w, int h, int[] rgb) throws Exception {
        return png(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), rgb);
    }

    private static byte[] png(BufferedImage b, int[] rgb) throws Exception {
        b.setRGB(0, 0, b.getWidth(), b.getHeight(), rgb, 0, b.getWidth());
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(b, "png", o);
        byte[] a = o.toByteArray();
        // Cuts the 8-byte PNG signature and the 12-byte IEND chunk, so the body starts with the
        // 25-byte IHDR chunk.
        return Arrays.copyOfRange(a, 8, a.length - 12);
    }

    private static int[] fill(int n, int c) {
        int[] a = new int[n];
        Arrays.fill(a, c);
        return a;
    }

    /**
     * Each image is preceded by its byte length as a 4-byte big-endian int.
     */
    private static void image(DataOutputStream d, byte[] body) throws Exception {
        d.writeInt(body.length);
        d.write(body);
    }

    private static int[] pixels(Image i, int x, int y, int w) {
        int[] a = new int[w];
        i.getRGB(a, 0, w, x, y, w, 1);
        return a;
    }

    /**
     * Starts all white, so any pixel not drawn on reads back as W.
     */
    private static Image canvas() {
        Image c = Image.createImage(20, 4);
        Graphics g = c.getGraphics();
        g.setColor(W);
        g.fillRect(0, 0, 20, 4);
        return c;
    }

    @Test
    public void framesHaveTheirOwnRectsOrTheDefaultAndDrawAtTheirOffset() throws Exception {
        Play.halt();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.write(new byte[] {3, 0, 4, 0, 2, 0});         // 3 frames, 4x2 by default, no chunks
        d.write(new byte[] {0, 0, 0});                  // frame 1: default size, no offset
        image(d, png(4, 2, fill(8, R)));
        d.write(new byte[] {3, 1, 0});                  // frame 2: offset 3,1
        image(d, png(2, 2, fill(4, G)));
        d.write(new byte[] {0, 0, 2, 4, 2, 9, 9, 9, 1, 7}); // frame 3: a 9x9 size and an unknown chunk
        image(d, png(5, 1, fill(5, B)));
        SpriteSheet s = new SpriteSheet(new ByteArrayInputStream(o.toByteArray()));
        assertEquals(3, s.frameCount);
        assertEquals(3, s.images.length);
        assertNull(s.frameRects[0]);
        // Frames count from 1; a frame without its own rect is given the shared frameSize array
        // itself, not a copy.
        assertSame(s.frameSize, s.getFrameRect(1));
        assertArrayEquals(new short[] {0, 0, 4, 2}, s.frameSize);
        assertArrayEquals(new short[] {3, 1, 2, 2}, s.getFrameRect(2));
        assertSame(s.getFrameRect(2), s.getFrameRect(-2));
        // The image's own size wins over the size chunk.
        assertArrayEquals(new short[] {0, 0, 5, 1}, s.getFrameRect(3));
        assertNull(s.getFrameRect(0));

        Image c = canvas();
        Graphics g = c.getGraphics();
        // Frame 2 drawn at 10,1 with its offset 3,1 covers x 13 to 14 on rows 2 and 3, which the
        // rows read below show.
        s.drawFrame(g, 10, 1, 2, false);
        s.drawFrame(g, 0, 0, 3, false);
        s.drawFrame(g, 0, 3, 0, false);
        assertArrayEquals(new int[] {B, B, B, B, B, W}, pixels(c, 0, 0, 6));
        assertArrayEquals(new int[] {W, W, W, G, G, W}, pixels(c, 10, 2, 6));
        assertArrayEquals(new int[] {W, W, W, G, G, W}, pixels(c, 10, 3, 6));
        assertArrayEquals(fill(20, W), pixels(c, 0, 1, 20));

        // Mirrored frames: a negative frame toggles the flip; without mirrored images nothing shows.
        c = canvas();
        g = c.getGraphics();
        // While flippedImages is null, a negative frame or the flip flag draws nothing.
        s.drawFrame(g, 0, 0, -1, false);
        s.drawFrame(g, 0, 0, 1, true);
        assertArrayEquals(fill(20, W), pixels(c, 0, 0, 20));
        // Mirrored images are put in a rotated order, so each colour shows which image was picked:
        // frame -1 gives blue, and -1 with flip set toggles back to the red normal image. Frame -2
        // uses the red image at frame 2's offset.
        s.flippedImages = new Image[] {s.images[2], s.images[0], s.images[1]};
        s.drawFrame(g, 0, 0, -1, false);
        s.drawFrame(g, 0, 1, 1, true);
        s.drawFrame(g, 10, 0, -1, true);
        s.drawFrame(g, 10, 1, -2, false);
        assertArrayEquals(new int[] {B, B, B, B, B, W}, pixels(c, 0, 0, 6));
        assertArrayEquals(new int[] {B, B, B, B, B, W}, pixels(c, 0, 1, 6));
        assertArrayEquals(new int[] {R, R, R, R, W}, pixels(c, 10, 0, 5));
        assertArrayEquals(new int[] {W, W, W, R, R, R, R}, pixels(c, 10, 2, 7));
    }

    /** A 4x4 image in a grid of 2x2 cells, R G over B Y, as 4 frames of 2x2, split or not. */
    private static byte[] grid(boolean split) throws Exception {
        // Palette entries 0 to 3 are red, green, blue and yellow, given as red, green and blue
        // component arrays.
        byte[] v = {(byte) 255, 0, 0, (byte) 255}, h = {0, (byte) 255, 0, (byte) 255}, n = {0, 0, (byte) 255, 0};
        BufferedImage grid = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 4, v, h, n));
        byte[] png = png(grid, new int[] {R, R, G, G, R, R, G, G, B, B, Y, Y, B, B, Y, Y});
        // The palette chunk (12 + 12 bytes, right after the 25 of IHDR) moves into the header.
        byte[] body = new byte[png.length - 24];
        System.arraycopy(png, 0, body, 0, 25);
        System.arraycopy(png, 49, body, 25, body.length - 25);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        // 4 frames 2x2; header chunks: grid 2x2, split (if asked), and the palette for every image.
        d.write(new byte[] {4, 0, 2, 0, 2, (byte) (split ? 3 : 2), 3, 2, 2, 2});
        if (split) d.write(new byte[] {5, 0});
        d.write(new byte[] {-2, 0, 24});
        d.write(png, 25, 24);
        // Each frame has no offset and one 2x2 size chunk, laid out like frame 3's chunks above;
        // only frame 0 is followed by image data.
        for (int f = 0; f < 4; f++) {
            d.write(new byte[] {0, 0, 1, 4, 2, 2, 2});
            if (f == 0) image(d, body);
        }
        return o.toByteArray();
    }

    @Test
    public void aSplitGridIsCutRowByRowWithTheSharedPngDataInEachImage() throws Exception {
        Play.halt();
        // Splitting uses up the grid, so no grid size is kept.
        SpriteSheet s = new SpriteSheet(new ByteArrayInputStream(grid(true)));
        assertNull(s.gridSize);
        int[] colour = {R, G, B, Y};
        for (int f = 0; f < 4; f++) {
            assertEquals(2, s.images[f].getWidth());
            assertEquals(2, s.images[f].getHeight());
            assertArrayEquals("frame " + f, new int[] {colour[f], colour[f]}, pixels(s.images[f], 0, 1, 2));
        }

        // Real sheets: mirrored images only when asked for, and a loaded sheet is kept.
        SpriteSheet fence = ResourceLoader.loadSpriteSheet("/fence.s2", true, null);
        assertEquals(fence.frameCount, fence.flippedImages.length);
        for (int f = 0; f < fence.frameCount; f++) {
            assertEquals(fence.images[f].getWidth(), fence.flippedImages[f].getWidth());
            assertEquals(fence.images[f].getHeight(), fence.flippedImages[f].getHeight());
        }
        assertNull(ResourceLoader.loadSpriteSheet("/bomb.s2", false, null).flippedImages);
        // Passing an already loaded sheet returns that same object.
        assertSame(fence, ResourceLoader.loadSpriteSheet("/fence.s2", true, fence));
    }

    @Test
    public void anUnsplitGridIsLoadedAsOneImageAndDrawsEachFrameFromItsCell() throws Exception {
        Play.halt();
        // Written among the test classes, so the sheet can be loaded by resource path like the
        // real ones.
        File file = new File("target/test-classes/unsplit_grid.s2");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(grid(false));
        }
        SpriteSheet s = ResourceLoader.loadSpriteSheet("/unsplit_grid.s2", true, null);
        assertEquals(1, s.images.length);
        Image c = canvas();
        Graphics g = c.getGraphics();
        // Frames 2, 3, 4 and -1 land in cells G, B, Y and R, two pixels wide each. Row 2 staying
        // white shows that each draw is clipped to its 2x2 cell.
        s.drawFrame(g, 0, 0, 2, false);
        s.drawFrame(g, 4, 0, 3, false);
        s.drawFrame(g, 8, 0, 4, true);
        s.drawFrame(g, 12, 0, -1, false);
        assertArrayEquals(new int[] {G, G, W, W, B, B, W, W, Y, Y, W, W, R, R, W}, pixels(c, 0, 1, 15));
        assertArrayEquals(fill(20, W), pixels(c, 0, 2, 20));
    }
}
