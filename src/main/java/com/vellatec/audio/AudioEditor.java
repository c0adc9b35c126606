package com.vellatec.audio;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * MPEG audio (mp3) frame reader: open() finds every frame of a file and cut() copies a run of
 * frames to a new file, which plays as that range of the song.
 */
public class AudioEditor {

	/** Called while a file is scanned; returning false stops open(), which then returns null. */
	public interface OnProgressListener {
		boolean onProgress(double fractionComplete);
	}

	// Bitrates in kbps by index 1..14: MPEG-1 layer I, II, III, then MPEG-2/2.5 layer I, II/III.
	private static final int[][] BITRATES = {
			{ 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 },
			{ 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 },
			{ 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 },
			{ 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 },
			{ 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 } };
	private static final int[] MPEG1_RATES = { 44100, 48000, 32000 };

	private final File file;
	private int sampleRate;
	private int samplesPerFrame;
	private int numFrames;
	private int[] offsets = new int[1024];
	private int[] lengths = new int[1024];

	private AudioEditor(File file) {
		this.file = file;
	}

	public static AudioEditor open(String path, OnProgressListener listener) throws FileNotFoundException, IOException {
		File f = new File(path);
		AudioEditor editor = new AudioEditor(f);
		MappedByteBuffer buf;
		// A missing file makes RandomAccessFile throw FileNotFoundException.
		try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
			if (raf.length() > Integer.MAX_VALUE) {
				throw new IOException("File too large: " + path);
			}
			buf = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, raf.length());
		}
		int n = buf.capacity();
		int pos = 0;
		// ID3v2 tags: "ID3", version, flags, synchsafe size; a set footer flag adds 10 bytes.
		while (pos + 10 <= n && buf.get(pos) == 'I' && buf.get(pos + 1) == 'D' && buf.get(pos + 2) == '3'
				&& (buf.get(pos + 6) | buf.get(pos + 7) | buf.get(pos + 8) | buf.get(pos + 9)) >= 0) {
			int size = (buf.get(pos + 6) << 21) | (buf.get(pos + 7) << 14) | (buf.get(pos + 8) << 7) | buf.get(pos + 9);
			pos += 10 + size + ((buf.get(pos + 5) & 0x10) != 0 ? 10 : 0);
		}
		int signature = -1; // version, layer and sample-rate bits of the first frame
		boolean inSync = false;
		int lastReport = 0;
		while (pos + 4 <= n) {
			int header = buf.getInt(pos);
			int len = frameLength(header, signature);
			int sig = signature < 0 ? header & 0x001E0C00 : signature;
			// Right after a frame a valid header is trusted; when (re)syncing, the next two headers
			// must also be valid (or the file must end) so random bytes are not taken for frames.
			if (len > 0 && pos + len <= n && (inSync || chainValid(buf, pos + len, sig))) {
				if (signature < 0) {
					signature = sig;
					editor.readFormat(header);
				}
				editor.addFrame(pos, len);
				pos += len;
				inSync = true;
			} else {
				pos++;
				inSync = false;
			}
			if (pos - lastReport >= 65536) {
				lastReport = pos;
				if (listener != null && !listener.onProgress((double) pos / n)) {
					return null;
				}
			}
		}
		if (editor.numFrames == 0) {
			throw new IOException("No MPEG audio frames found in " + f.getName());
		}
		if (listener != null && !listener.onProgress(1.0)) {
			return null;
		}
		return editor;
	}

	/** True when the headers at pos and after it, up to two, are valid frames or the file ends. */
	private static boolean chainValid(MappedByteBuffer buf, int pos, int signature) {
		for (int i = 0; i < 2; i++) {
			if (pos + 4 > buf.capacity()) {
				return true;
			}
			int len = frameLength(buf.getInt(pos), signature);
			if (len <= 0) {
				return false;
			}
			pos += len;
		}
		return true;
	}

	/** Frame length in bytes, or -1 for an invalid header or one not matching the signature. */
	private static int frameLength(int h, int signature) {
		int version = (h >>> 19) & 3; // 0 MPEG-2.5, 1 reserved, 2 MPEG-2, 3 MPEG-1
		int layer = 4 - ((h >>> 17) & 3); // 4 is reserved
		int bitrateIndex = (h >>> 12) & 15;
		int rateIndex = (h >>> 10) & 3;
		if ((h & 0xFFE00000) != 0xFFE00000 || version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15
				|| rateIndex == 3 || (h & 3) == 2 || (signature >= 0 && (h & 0x001E0C00) != signature)) {
			return -1;
		}
		int table = version == 3 ? layer - 1 : (layer == 1 ? 3 : 4);
		int bitrate = BITRATES[table][bitrateIndex - 1] * 1000;
		int rate = sampleRate(h);
		int padding = (h >>> 9) & 1;
		if (layer == 1) {
			return (12 * bitrate / rate + padding) * 4;
		}
		return (layer == 3 && version != 3 ? 72 : 144) * bitrate / rate + padding;
	}

	private static int sampleRate(int h) {
		int version = (h >>> 19) & 3;
		return MPEG1_RATES[(h >>> 10) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
	}

	private void readFormat(int h) {
		int layer = 4 - ((h >>> 17) & 3);
		sampleRate = sampleRate(h);
		samplesPerFrame = layer == 1 ? 384 : (layer == 3 && ((h >>> 19) & 3) != 3) ? 576 : 1152;
	}

	private void addFrame(int offset, int length) {
		if (numFrames == offsets.length) {
			offsets = Arrays.copyOf(offsets, numFrames * 2);
			lengths = Arrays.copyOf(lengths, numFrames * 2);
		}
		offsets[numFrames] = offset;
		lengths[numFrames++] = length;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getSamplesPerFrame() {
		return samplesPerFrame;
	}

	/** Writes frames startFrame .. startFrame + numFrames - 1 (as far as they exist) to out. */
	public void cut(File out, int startFrame, int numFrames) throws IOException {
		int first = Math.max(0, Math.min(startFrame, this.numFrames));
		int end = (int) Math.max(first, Math.min((long) startFrame + numFrames, this.numFrames));
		byte[] frame = new byte[4096];
		try (RandomAccessFile in = new RandomAccessFile(file, "r");
				OutputStream os = new BufferedOutputStream(new FileOutputStream(out))) {
			for (int i = first; i < end; i++) {
				in.seek(offsets[i]);
				in.readFully(frame, 0, lengths[i]);
				os.write(frame, 0, lengths[i]);
			}
		}
	}
}
