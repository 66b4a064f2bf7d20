import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Parses a sprite sheet stream: a header with frame count, default size and typed chunks, then
 * per-frame chunks and PNG image bodies that are rebuilt into complete PNG files before decoding.
 */
public final class SpriteSheet
{
	// Constants for PNG file parsing:
	private static final byte[] pngSignature;

	private static final byte[] pngTrailer;

	static
	{
		// The standard 8-byte PNG signature, written in front of every rebuilt image because the
		// stream stores images without it.
		pngSignature = new byte[8];
		pngSignature[0] = (byte) 0x89;
		pngSignature[1] = 'P';
		pngSignature[2] = 'N';
		pngSignature[3] = 'G';
		pngSignature[4] = 0x0D;
		pngSignature[5] = '\n';
		pngSignature[6] = 0x1A;
		pngSignature[7] = '\n';
		// A complete IEND chunk appended to every image: elements 0-3 stay zero as its length,
		// followed by the chunk type and its checksum.
		pngTrailer = new byte[12];
		pngTrailer[4] = 'I';
		pngTrailer[5] = 'E';
		pngTrailer[6] = 'N';
		pngTrailer[7] = 'D';
		pngTrailer[8] = (byte) 0xAE;
		pngTrailer[9] = 'B';
		pngTrailer[10] = 0x60;
		pngTrailer[11] = (byte) 0x82;
	}

	/** A set of images contained in this sheet. An image can represent a single animation frame or it can contain multiple animation frames, arranged in a regular grid. */
	public Image[] images = null;

	/** A corresponding set of mirrored versions of the images above. If null, flipped frames are not drawn. */
	public Image[] flippedImages = null;

	/** The default frame rectangle; only the width and height (elements 2 and 3) are read from the header. */
	public short[] frameSize = null;

	/** Offset and size of the individual frames. A frame without its own rectangle has a null entry and uses frameSize. */
	public short[][] frameRects = null;

	/** An optional box of four values for every frame. If null, no boxes are defined. If a frame has no box, its array element is null. */
	public short[][] frameBoxes = null;

	/** A set of binary data blobs, used to store any extra information that may be needed. */
	public byte[][] frameBlobs = null;

	/** An index value for every frame blob. If null, no blobs are defined. */
	public byte[] blobIndex = null;

	/** A set of points, at which sub-frames are attached to the previous frame. If null, no sub-frames are attached. */
	public short[][] points = null;

	/** A set of individual attachment points for sub-frames, stored according to frame number. Frames without points have null entries. */
	public short[][][] subPoints = null;

	/** The number of frames in the sheet. */
	public int frameCount = 0;

	/** Width and height of a grid cell, if the frames are stored in a grid. */
	public short[] gridSize = null;

	/**
	 * Constructs a new SpriteSheet object by reading the contents from the specified InputStream.
	 *
	 * @param input The stream to read the contents from.
	 */
	public SpriteSheet(InputStream input) throws IOException
	{
		byte[] pngTemp = null, pngData;
		byte chunkType;
		short chunkCount;
		int length;
		int splitGrid = 0;

		// Read the number of frames:
		frameCount = ResourceLoader.readByte(input);

		// Read the default frame size from the header:
		this.frameSize = new short[4];

		// Only width and height come from the stream; the offset in elements 0 and 1 stays zero.
		frameSize[2] = (short)ResourceLoader.readInt16(input);
		frameSize[3] = (short)ResourceLoader.readInt16(input);

		// Read the header chunks:
		short index;
		short[] defaultBox = null;
		chunkCount = ResourceLoader.readByte(input);
		for (index = 0; index < chunkCount; ++index) {
			// Read the chunk type; a negative type is followed by a 16-bit length, otherwise by an 8-bit length:
			if ((chunkType = (byte)input.read()) < 0) {
				length = ResourceLoader.readInt16(input);
			} else {
				length = ResourceLoader.readByte(input);
			}

			// Chunk data appears:
			switch (chunkType) {
			case 1:
				// Default bounding box for all frames:
				defaultBox = new short[4];
				// Reads exactly four single-byte values; the chunk length is not consulted.
				defaultBox[0] = ResourceLoader.readByte(input);
				defaultBox[1] = ResourceLoader.readByte(input);
				defaultBox[2] = ResourceLoader.readByte(input);
				defaultBox[3] = ResourceLoader.readByte(input);
				break;

			case 2:
				// Sub-frame attachment data:
				this.points = new short[length / 2][2];
				for (int i = 0; i < this.points.length; ++i) {
					this.points[i][0] = ResourceLoader.readByte(input);
					this.points[i][1] = ResourceLoader.readByte(input);
				}
				break;

			case 3:
				// Grid cell size:
				this.gridSize = new short[2];
				this.gridSize[0] = ResourceLoader.readByte(input);
				this.gridSize[1] = ResourceLoader.readByte(input);
				break;

			case 5:
				// The grid image is split into individual frame images:
				splitGrid = 1;
				break;

			case -1:
			{
				// Blob indexing chunk:
				short blobCount = ResourceLoader.readByte(input);
				this.blobIndex = new byte[blobCount];
				this.frameBlobs = new byte[blobCount][];
				for (int b = 0; b < blobCount; ++b) {
					this.blobIndex[b] = (byte)ResourceLoader.readByte(input);
					short blobLength = ResourceLoader.readByte(input);
					if (blobLength > 0) {
						this.frameBlobs[b] = new byte[blobLength];
						ResourceLoader.readFully(input, this.frameBlobs[b], 0, this.frameBlobs[b].length);
					} else {
						this.frameBlobs[b] = null;
					}
				}
				break;
			}

			case -2:
				// Extra PNG data that is inserted into every image:
				pngTemp = new byte[length];
				ResourceLoader.readFully(input, pngTemp, 0, pngTemp.length);
				break;

			default:
				// Skip all unknown chunks:
				ResourceLoader.skipFully(input, length);
				break;
			}
		}

		// Now read the image data:
		// Allocate image objects; a grid that is not split uses a single image:
		this.images = new Image[this.gridSize == null || splitGrid != 0 ? frameCount : 1];

		// Also allocate a set of rectangles to store frame dimensions:
		this.frameRects = new short[frameCount][];
		for (int i=0; i<frameRects.length; i++) frameRects[i] = null;

		for (index = 0; index < frameCount; ++index)
		{
			// Read the frame offset:
			short imageX = ResourceLoader.readByte(input);
			short imageY = ResourceLoader.readByte(input);
			// If an offset is used:
			if ((imageX | imageY) != 0) {
				this.frameRects[index] = new short[4];
				this.frameRects[index][0] = imageX;
				this.frameRects[index][1] = imageY;
			}

			// Set the frame box to null. If not null by
			// the end of this loop, then this frame has its own box:
			short[] box = null;

			// Read per-frame data declarations. The first byte
			// contains the number of declared chunks that follow:
			chunkCount = ResourceLoader.readByte(input);
			for (short i = 0; i < chunkCount; ++i) {
				// Read the chunk type; a negative type is followed by a 16-bit length, otherwise by an 8-bit length:
				if ((chunkType = (byte)input.read()) < 0) {
					length = ResourceLoader.readInt16(input);
				} else {
					length = ResourceLoader.readByte(input);
				}

				// Chunk data appears:
				switch (chunkType) {
				case 1:
					// Frame bounding box:
					short BBX = ResourceLoader.readByte(input);
					short BBY = ResourceLoader.readByte(input);
					short BBW = ResourceLoader.readByte(input);
					short BBH = ResourceLoader.readByte(input);
					box = new short[] {BBX, BBY, BBW, BBH};
					break;

				case 2:
					// Sub-frame attachment data:
					short[][] points = new short[length / 2][2];
					for (int j = 0; j < points.length; ++j) {
						points[j][0] = ResourceLoader.readByte(input);
						points[j][1] = ResourceLoader.readByte(input);
					}
					// Create the array of sub-point arrays if not allocated yet:
					if (this.subPoints == null) {
						this.subPoints = new short[frameCount][][];
						for (int j=0; j<this.subPoints.length; j++) this.subPoints[index] = null;
					}
					this.subPoints[index] = points;
					break;

				case 4:
					// Frame size:
					imageX = ResourceLoader.readByte(input);
					imageY = ResourceLoader.readByte(input);
					if (this.frameRects[index] == null) {
						this.frameRects[index] = new short[4];
						this.frameRects[index][2] = imageX;
						this.frameRects[index][3] = imageY;
					} else {
						this.frameRects[index][2] = imageX;
						this.frameRects[index][3] = imageY;
					}
					break;

				default:
					// Skip all unknown chunks:
					ResourceLoader.skipFully(input, length);
					break;
				}
			}

			// Use the frame's own box, or else the default box from the header:
			if (box != null || defaultBox != null) {
				if (this.frameBoxes == null) {
					// Allocate the box array:
					this.frameBoxes = new short[frameCount][];
					for (int i=0; i<frameBoxes.length; i++) frameBoxes[i] = null;
				}
				this.frameBoxes[index] = box != null ? box : defaultBox;
			}

			// If grid size is undefined, or this is the first frame, read the image:
			if ((this.gridSize == null) || (index == 0)) {
				int j;
				int imageLength;
				// Stored length of the image body, without signature and trailer; it must be at
				// least 25.
				imageLength = ResourceLoader.readInt32(input);

				// Create a temporary byte array:
				pngData = new byte[imageLength + pngSignature.length + pngTrailer.length + (pngTemp != null ? pngTemp.length : 0)];

				// Copy the PNG signature:
				System.arraycopy(pngSignature, 0, pngData, 0, pngSignature.length);
				j = pngSignature.length;

				// Read the first 25 bytes of image data:
				ResourceLoader.readFully(input, pngData, j, 25);
				j += 25;

				// If we have extra data loaded earlier, append it:
				if (pngTemp != null) {
					System.arraycopy(pngTemp, 0, pngData, j, pngTemp.length);
					j += pngTemp.length;
				}

				// Read the remaining data:
				ResourceLoader.readFully(input, pngData, j, imageLength - 25);
				j += imageLength - 25;

				// Copy the PNG trailer:
				System.arraycopy(pngTrailer, 0, pngData, j, pngTrailer.length);

				// Create a new image object:
				this.images[index] = Image.createImage(pngData, 0, pngData.length);

				// If the grid size is undefined, each image is an individual frame: adjust dimensions to the image size
				// when the frame has its own rectangle or differs from the default size:
				if ((this.gridSize == null) && ((this.frameRects[index] != null) || (this.images[index].getWidth() != this.frameSize[2]) || (this.images[index].getHeight() != this.frameSize[3]))) {
					if (this.frameRects[index] == null) {
						this.frameRects[index] = new short[4];
						this.frameRects[index][2] = (short) this.images[index].getWidth();
						this.frameRects[index][3] = (short) this.images[index].getHeight();
					} else {
						this.frameRects[index][2] = (short) this.images[index].getWidth();
						this.frameRects[index][3] = (short) this.images[index].getHeight();
					}
				}
			}
		}

		// Check if we need to create individual frame images:
		if (this.gridSize != null && splitGrid != 0) {
			// Every frame must have a rectangle from a size chunk here, since the cut width and
			// height are read from frameRects.
			Image image = this.images[0];

			// Create the frames:
			int x, y, columns;

			// Create every frame:
			for (int j = 0; j < frameCount; ++j) {
				// Frames fill the grid row by row. Example: a 96-pixel-wide image with 32-pixel
				// cells has 3 columns, so frame 4 sits at x = 32, y = one cell height.
				columns = image.getWidth() / this.gridSize[0];
				x = (j % columns) * this.gridSize[0];
				y = (j / columns) * this.gridSize[1];

				this.images[j] = Image.createImage(image, x, y, this.frameRects[j][2], this.frameRects[j][3], 0);
			}

			// We don't need the animation grid anymore:
			this.gridSize = null;
		}
	}

	/**
	 * Returns the rectangle of the specified frame, or the default frame size if the frame has none.
	 * Returns null for frame number 0; negative numbers refer to the same frame as their absolute value.
	 */
	public final short[] getFrameRect(int frameNo) {
		// If the frame number is invalid, return undefined:
		if (frameNo == 0) return null;
		// If the frame number is below zero, reverse it:
		if (frameNo < 0) frameNo = -frameNo;
		// Frame numbers are 1-based; a number above frameCount indexes past frameRects.
		--frameNo;
		// If we have a set of frame rectangles, use it:
		short[] rect;
		// The default frameSize has a zero offset, so frames without their own rectangle draw at
		// the given position.
		if ((this.frameRects != null) && ((rect = this.frameRects[frameNo]) != null)) return rect;
		// Otherwise, return the default frame rectangle:
		return frameSize;
	}

	/**
	 * Draws the specified image to the graphics context.
	 *
	 * @param g     The graphics context to draw to.
	 * @param x     The X coordinate to draw at.
	 * @param y     The Y coordinate to draw at.
	 * @param frame The frame number, starting from 1; a negative number draws the frame mirrored.
	 * @param flip  If true, the mirrored image is drawn.
	 */
	public final void drawFrame(Graphics g, int x, int y, int frame, boolean flip) {
		// If the frame number is invalid, just return:
		if (frame == 0) return;

		// Calculate the frame position and extents:
		short[] pos = getFrameRect(frame);

		// Calculate the actual image number:
		if (frame < 0) {
			// The frame is flipped:
			frame = -frame;
			// A negative frame toggles the flip, so a negative frame with flip true draws
			// unmirrored. pos was fetched earlier because getFrameRect handles the sign itself.
			flip = !flip;
		}
		// images and flippedImages are indexed from 0.
		--frame;

		// Without mirrored images nothing is drawn for a flipped frame:
		if (flip && this.flippedImages == null) return;

		// A grid that is not split keeps every frame in image 0: the frame's cell is cut from it,
		// counted from the right in the mirrored image.
		if (this.gridSize != null) {
			Image grid = flip ? this.flippedImages[0] : this.images[0];
			int columns = grid.getWidth() / this.gridSize[0];
			int cellX = (frame % columns) * this.gridSize[0];
			g.drawRegion(grid, flip ? grid.getWidth() - cellX - pos[2] : cellX, (frame / columns) * this.gridSize[1], pos[2], pos[3], 0, x + pos[0], y + pos[1], 0);
			return;
		}

		// Get the desired image:
		Image image = flip ? this.flippedImages[frame] : this.images[frame];

		// Draw the image:
		g.drawImage(image, x + pos[0], y + pos[1], 0);
	}

}
