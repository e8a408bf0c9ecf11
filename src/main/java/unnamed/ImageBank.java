package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite bank: frames cut from a list of PNG images, and frame sequences over them, read from a
 * .uspac pack.
 * <p>
 * A .uspac file is big-endian: an unsigned short N, then the N shorts of the data table that
 * {@link #getData()} returns (the layout AnimationTrack reads):
 * <ul>
 * <li>[0] frame count F, [1] sequence count S, [2] group count G (0 when the pack has no groups);</li>
 * <li>from 3, F frames of 7 shorts {dx, dy, w, h, image, sx, sy}: the w x h area at (sx, sy) of
 * the image-th PNG of the list is drawn with its top left at (x + dx, y + dy);</li>
 * <li>from {@link #seqTableStart(short[])} = 3 + 7F, S pairs {start, length}: sequence k has length
 * entries {frame, duration in ms} from index start of the table;</li>
 * <li>then G shorts, the first frame of each group (a group is the run of frames up to the next
 * group's first frame);</li>
 * <li>then the sequence entries.</li>
 * </ul>
 */
public class ImageBank 
{
	private short[] data;
	private Image[] images;
	// frames whose group was not asked for: they keep their bounds but draw nothing
	private boolean[] unloaded;

	/**
	 * Loads a pack with every frame drawable; pngList names its images, comma separated, in
	 * image-index order. Returns null when the pack cannot be read.
	 */
	public static ImageBank load(String pack, String pngList, Object unused)
	{
		return load(pack, pngList, unused, 0, null);
	}

	/**
	 * As {@link #load(String, String, Object)}, but only the frames of the groups listed in subset
	 * are drawable; groups is the group count the caller expects the pack to have.
	 */
	public static ImageBank load(String pack, String pngList, Object unused, int groups, int[] subset)
	{
		byte[] b = ResourceLoader.readResourceBytes(pack);
		if (b == null)
			return null;
		ImageBank bank = new ImageBank();
		// The count is the first two bytes, unsigned, so a pack holds at most 65535 shorts.
		short[] data = bank.data = new short[((b[0] & 0xff) << 8) | (b[1] & 0xff)];
		for (int i = 0; i < data.length; i++)
			data[i] = (short) ((b[2 + 2 * i] << 8) | (b[3 + 2 * i] & 0xff));
		bank.unloaded = new boolean[data[0]];
		if (subset != null)
		{
			// Group starts follow the S sequence pairs. With F = 2 and S = 1, frames fill 3..16,
			// pairs fill 17..18 and groups start at 19.
			int table = seqTableStart(data) + data[1] * 2;
			for (int f = 0; f < data[0]; f++)
			{
				// Walks down from the last group to the first one starting at or before f; frames
				// before every start fall into group 0. The caller's group count is used, not
				// data[2].
				int group = groups - 1;
				while (group > 0 && data[table + group] > f)
					group--;
				// A frame is drawable only when its group is listed; an empty subset leaves every
				// frame unloaded.
				bank.unloaded[f] = true;
				for (int k = 0; k < subset.length; k++)
					if (subset[k] == group)
						bank.unloaded[f] = false;
			}
		}
		// One image slot per comma-separated name: "a.png,b.png" gives 2, and an empty name still
		// takes a slot.
		int count = 1;
		for (int i = pngList.indexOf(','); i >= 0; i = pngList.indexOf(',', i + 1))
			count++;
		bank.images = new Image[count];
		for (int i = 0, from = 0; i < count; i++)
		{
			int to = pngList.indexOf(',', from);
			if (to < 0)
				to = pngList.length();
			// A null result stays in its slot so image indices keep lining up; drawFrame skips
			// such frames.
			bank.images[i] = ResourceLoader.loadImage(pngList.substring(from, to));
			from = to + 1;
		}
		return bank;
	}

	/**
	 * Index of the sequence table in a pack's data table, after the header and the frames.
	 */
	public static int seqTableStart(short[] data)
	{
		return 3 + data[0] * 7;
	}

	/**
	 * The pack's data table, laid out as the class comment says.
	 */
	public short[] getData()
	{
		return data;
	}

	/**
	 * A fresh {dx, dy, w, h} of the frame: its offset from the drawing point and its size.
	 */
	public int[] getFrameBounds(int frame)
	{
		int i = 3 + frame * 7;
		return new int[] { data[i], data[i + 1], data[i + 2], data[i + 3] };
	}

	/**
	 * Draws the frame with its top left at (x + dx, y + dy); transform is a Sprite transform, or -1
	 * for none. A frame of an unloaded group or missing image draws nothing.
	 */
	public void drawFrame(Graphics g, int frame, int transform, int x, int y)
	{
		int i = 3 + frame * 7;
		Image image = images[data[i + 4]];
		if (image == null || unloaded[frame])
			return;
		// A negative transform becomes 0, Sprite.TRANS_NONE.
		g.drawRegion(image, data[i + 5], data[i + 6], data[i + 2], data[i + 3], transform < 0 ? 0 : transform,
				x + data[i], y + data[i + 1], Graphics.TOP | Graphics.LEFT);
	}
}
