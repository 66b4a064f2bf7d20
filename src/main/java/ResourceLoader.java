import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Resource loader that automatically updates the current loading progress by counting the number of bytes read from the InputStream.
 * Also contains additional methods for reading one or several data values from the stream.
 *
 */
public final class ResourceLoader
{
	/** Creates a loader and resets the progress to untracked. */
	public ResourceLoader()
	{
		// -1 marks progress as untracked.
		startProgress(-1);
	}

	/** The total number of bytes to read. */
	private static int totalBytes = -1;

	/** The number of bytes read so far. */
	private static int bytesRead = 0;

	/** The current progress as percentage scaled by 4 (range 0 - 400). */
	public static int progress;

	/** Read an integer value from the InputStream, using four 8-bit binary digits. */
	public static final int readInt32(InputStream input) throws IOException
	{
		advanceProgress(4);
		// Big-endian. At end of stream each read gives -1, which masks to 0xFF. Progress counts 4
		// bytes before anything is read.
		return ((input.read() & 0xFF) << 24) | ((input.read() & 0xFF) << 16) | ((input.read() & 0xFF) << 8) | (input.read() & 0xFF);
	}

	/** Read an integer value from the InputStream, using two 8-bit binary digits. */
	public static final int readInt16(InputStream input) throws IOException
	{
		advanceProgress(2);
		// Big-endian, giving 0 to 65535.
		return ((input.read() & 0xFF) << 8) | (input.read() & 0xFF);
	}
	/** Read a byte from the InputStream. */
	public static final short readByte(InputStream input) throws IOException
	{
		advanceProgress(1);
		// Gives 0-255, or -1 at end of stream.
		return (short)input.read();
	}

	/** Load the entire stream contents into a buffer. */
	public static final int readFully(InputStream input, byte[] buffer, int offset, int length) throws IOException
	{
		// Reads in pieces of at most 512 bytes so progress advances between pieces. Returns fewer
		// than length if the stream ends; a length of 0 returns 0.
		int retCount, totalLoaded = 0, subLength, maxLength = 512;
		do {
			// Read at most 512 bytes at once:
			subLength = length - totalLoaded;
			if (subLength > maxLength) subLength = maxLength;

			retCount = input.read(buffer, offset, subLength);
			if (retCount < 1) break;

			totalLoaded += retCount;
			offset += retCount;
			advanceProgress(retCount);
		} while (totalLoaded < length);
		return totalLoaded;
	}

	/** Skip the next n bytes. Returns the last skip result if nothing more could be skipped. */
	public static final int skipFully(InputStream input, int n) throws IOException
	{
		int retCount, totalLoaded = 0;
		do {
			retCount = (int)input.skip(n - totalLoaded);
			// Returns 0 or a negative value once skipping stalls; callers loop until that happens.
			if (retCount < 1) return retCount;
			totalLoaded += retCount;
			advanceProgress(retCount);
		} while (totalLoaded < n);
		return totalLoaded;
	}

	/**
	 * Helper function to load the specified sound resource into a new SoundPlayer.
	 *
	 * @param resource   the resource name to use.
	 * @param file_size  the number of bytes to read.
	 * @param audio_type the audio type passed to the player.
	 */
	public static SoundPlayer loadBinary(String resource, int file_size, int audio_type) throws IOException
	{
		// Get the resource input stream:
		InputStream input = resource.getClass().getResourceAsStream(resource);
		// The lookup goes through String's class, so names must start with '/'; a relative name
		// would resolve inside java/lang.
		if (input == null) throw new IOException(resource + " not found");

		byte[] buffer = new byte[file_size];
		try {
			ResourceLoader.readFully(input, buffer, 0, buffer.length);
		} finally {
			input.close();
		}
		return new SoundPlayer(buffer, audio_type);
	}

	/**
	 * Use this method to load a sprite from the specified resource.
	 * In case the sprite has already been loaded, the bytes of the resource are skipped and the existing sprite is returned.
	 *
	 * @param resource The resource name to use.
	 * @param flipped  If true, mirrored images are created as well.
	 * @param sheet    The previously loaded sprite, or null.
	 * @return Returns the loaded sprite object.
	 */
	public static SpriteSheet loadSpriteSheet(String resource, boolean flipped, SpriteSheet sheet) throws IOException
	{
		// Get the resource input stream:
		InputStream input = resource.getClass().getResourceAsStream(resource);

		// If the input stream is inaccessible, throw an exception:
		if (input == null) throw new IOException(resource + " not found");

		// In case the resource already exists, get its reference and skip bytes:
		if (sheet != null) {
			// Discard the contents:
			try {
				// Skipped bytes still count toward progress, so the totals match whether or not
				// the sheet is parsed.
				while (skipFully(input, 512) > 0) {
				}
			}
			catch (Exception ex) {
				// Stop skipping on any error.
			}
			input.close();

			// Return the existing sprite reference:
			return sheet;
		} else {
			// Read the sprite data:
			try {
				sheet = new SpriteSheet(input);
			} finally {
				input.close();
			}

			// Flip the images if the sprite is flippable:
			if (flipped) {
				sheet.flippedImages = new Image[sheet.images.length];
				for (int i = 0; i < sheet.images.length; ++i) {
					// TRANS_MIRROR mirrors horizontally; a grid that is not split has one image.
					sheet.flippedImages[i] = Image.createImage(sheet.images[i], 0, 0, sheet.images[i].getWidth(), sheet.images[i].getHeight(), Sprite.TRANS_MIRROR);
				}
			}

			// Return the loaded sprite:
			return sheet;
		}
	}

	/** Sets the total number of bytes to load. */
	public static void startProgress(int total)
	{
		totalBytes = total;
		bytesRead = 0;
		progress = 0;
		// Check if this load operation will be tracked:
		if (total < 0) return;
		// A total of 0 still reaches this call, but advanceProgress treats it as untracked, which
		// avoids a division by zero.
		MainCanvas.getInstance().updateFrame(0);
	}

	/** Adds the value of the "count" parameter to the read bytes counter. */
	private static void advanceProgress(int count)
	{
		// Check if this load operation will be tracked:
		if (totalBytes <= 0) return;
		// Update the number of bytes read:
		bytesRead += count;
		// Calculate the percentage of bytes read (scaled by 4):
		progress = 400 * bytesRead / totalBytes;
		// Ask the canvas to repaint the screen if the percentage of bytes read has changed:
		MainCanvas mainCanvas = MainCanvas.getInstance();
		// 400 * bytesRead stays within int only up to about 5.3 million bytes. Example: 1000 of
		// 4000 bytes gives progress 100.
		if (mainCanvas == null) return;
		if (progress != mainCanvas.progress) mainCanvas.updateFrame(progress);
	}

}
