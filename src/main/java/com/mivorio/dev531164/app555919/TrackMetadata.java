package com.mivorio.dev531164.app555919;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * What is known about a track: a live stream's Shoutcast v1 status (its {@code 7.html} page:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE),
 * or a file's tags (song title, artist, album, year). {@link #empty()} is one shared instance
 * that stands for "nothing known"; callers compare it by reference.
 */
public class TrackMetadata {

	/**
	 * tags() hands back this same instance whenever all four tags are empty, so the reference test
	 * also holds for tag results.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "", "", "", "");

	public final int currentListeners;
	/** Stream status: 1 when the server has a source (online), 0 when not. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	public final String artist;
	public final String album;
	public final String year;
	private final String songTitle;

	private TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle, String artist, String album, String year) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	public static TrackMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Reads a Shoutcast v1 {@code 7.html} page. Returns null when there is no page, no body, or
	 * the body does not hold the seven values.
	 */
	public static TrackMetadata parse(String html) {
		if (html == null) return null;
		// The last chars seen, lower case, so the tags are found whatever their case.
		CharRingBuffer last = new CharRingBuffer(8);
		StringBuilder body = null;
		for (int i = 0; i < html.length(); i++) {
			char c = html.charAt(i);
			last.pushBack(Character.toLowerCase(c));
			if (body == null) {
				// Only a bare "<body>" in any case opens the body. "<body class=x>" does not
				// match, so such a page gives null.
				if (last.endsWith("<body>")) body = new StringBuilder();
			} else {
				body.append(c);
				if (last.endsWith("</body>")) {
					// The 7 chars of "</body>" were appended before the match was seen, so they
					// are cut off again.
					body.setLength(body.length() - "</body>".length());
					return parseStatus(body.toString());
				}
			}
		}
		return null;
	}

	private static TrackMetadata parseStatus(String line) {
		// The song title is last and may hold commas itself.
		String[] values = line.split(",", 7);
		if (values.length < 7) return null;
		try {
			return new TrackMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
					Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
					Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6], "", "", "");
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Reads the tags at the start of an audio file (ID3v2.2 to 2.4) and, when the file's length
	 * is known (not negative), the ID3v1 tag at its end if there is no ID3v2 tag. Reads the file's
	 * head only, plus its last 128 bytes. Returns {@link #empty()} when the file has no tags.
	 */
	static TrackMetadata readTags(InputStream in, long length) throws IOException {
		byte[] header = new byte[10];
		int read = readFully(in, header, 0, 10);
		// ID3v2 header layout: "ID3", major version [3], revision [4], flags [5], then the tag
		// size in [6..9], which excludes these 10 bytes.
		if (read == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
			byte[] tag = new byte[syncsafe(header, 6)];
			// On a short read the rest stays 0, and the frame loop stops at a 0 byte.
			readFully(in, tag, 0, tag.length);
			return id3v2(header[3], header[5], tag);
		}
		// ID3v1 needs the file's length and at least 128 bytes past what is already consumed.
		// Length 1000 after reading 10 skips 862 bytes and reads bytes 872 to 999.
		if (length >= 128 + read) {
			long skip = length - 128 - read;
			while (skip > 0) {
				long n = in.skip(skip);
				// skip may return 0 at the end of the stream; that is taken as "no tag".
				if (n <= 0) return EMPTY;
				skip -= n;
			}
			byte[] tail = new byte[128];
			if (readFully(in, tail, 0, 128) == 128 && tail[0] == 'T' && tail[1] == 'A' && tail[2] == 'G') {
				// ID3v1 layout: "TAG", title 3..32, artist 33..62, album 63..92, year 93..96.
				return tags(latin1(tail, 3, 30), latin1(tail, 33, 30), latin1(tail, 63, 30), latin1(tail, 93, 4));
			}
		}
		return EMPTY;
	}

	private static TrackMetadata id3v2(int version, int flags, byte[] tag) {
		// Before v2.4 the header's unsynchronisation flag covers the whole tag body, so it is
		// undone here before frames are read.
		if ((flags & 0x80) != 0 && version < 4) tag = resync(tag);
		int pos = 0;
		// In v2.2 flag 0x40 means compression, not an extended header, hence version >= 3.
		if ((flags & 0x40) != 0 && version >= 3 && tag.length >= 4) {
			// extended header: v2.3 gives its size without these 4 bytes, v2.4 with them
			pos = version == 3 ? 4 + int32(tag, 0) : syncsafe(tag, 0);
		}
		int idLength = version == 2 ? 3 : 4;
		int headerLength = version == 2 ? 6 : 10;
		String title = "", artist = "", album = "", year = "";
		// Frame header: v2.2 has a 3-byte id and a 3-byte size; v2.3 and 2.4 have a 4-byte id, a
		// 4-byte size and 2 flag bytes. A 0 byte starts the padding.
		while (pos + headerLength <= tag.length && tag[pos] != 0) {
			String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
			// v2.3 sizes are plain big-endian; v2.4 sizes are syncsafe.
			int size = version == 2 ? (tag[pos + 3] & 0xff) << 16 | (tag[pos + 4] & 0xff) << 8 | (tag[pos + 5] & 0xff)
					: version == 3 ? int32(tag, pos + 4) : syncsafe(tag, pos + 4);
			int start = pos + headerLength;
			// text() reads an encoding byte first, so an empty frame is not read. A frame running
			// past the tag ends the loop.
			if (size < 1 || start + size > tag.length) break;
			if (id.equals("TIT2") || id.equals("TT2")) title = text(tag, start, size);
			else if (id.equals("TPE1") || id.equals("TP1")) artist = text(tag, start, size);
			else if (id.equals("TALB") || id.equals("TAL")) album = text(tag, start, size);
			else if (id.equals("TYER") || id.equals("TYE")) year = text(tag, start, size);
			else if (id.equals("TDRC") && year.length() == 0) year = text(tag, start, size);
			pos = start + size;
		}
		// TDRC holds a date ("2024-05-01"); the year is its start
		if (year.length() > 4) year = year.substring(0, 4);
		return tags(title, artist, album, year);
	}

	private static TrackMetadata tags(String title, String artist, String album, String year) {
		if (title.length() == 0 && artist.length() == 0 && album.length() == 0 && year.length() == 0) return EMPTY;
		return new TrackMetadata(0, 0, 0, 0, 0, 0, title, artist, album, year);
	}

	private static String text(byte[] d, int at, int size) {
		// Encoding byte: 1 is UTF-16 with a BOM, 2 is UTF-16BE, 3 is UTF-8; 0 and anything else
		// are read as Latin-1.
		Charset charset = d[at] == 1 ? StandardCharsets.UTF_16 : d[at] == 2 ? StandardCharsets.UTF_16BE
				: d[at] == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
		// size - 1 leaves out the encoding byte.
		String s = new String(d, at + 1, size - 1, charset);
		// ID3v2.4 separates several values with NUL: the first one is kept
		int nul = s.indexOf('\0');
		return (nul >= 0 ? s.substring(0, nul) : s).trim();
	}

	private static String latin1(byte[] d, int at, int size) {
		String s = new String(d, at, size, StandardCharsets.ISO_8859_1);
		int nul = s.indexOf('\0');
		return (nul >= 0 ? s.substring(0, nul) : s).trim();
	}

	/** Undoes ID3 unsynchronisation: every 0xFF 0x00 pair loses its 0x00. */
	private static byte[] resync(byte[] d) {
		byte[] out = new byte[d.length];
		int n = 0;
		for (int i = 0; i < d.length; i++) {
			out[n++] = d[i];
			// The pair FF 00 E0 becomes FF E0. Each removed byte makes the result one shorter.
			if ((d[i] & 0xff) == 0xff && i + 1 < d.length && d[i + 1] == 0) i++;
		}
		byte[] result = new byte[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}

	private static int syncsafe(byte[] d, int at) {
		// 7 bits per byte: 00 00 02 01 gives 2 * 128 + 1 = 257.
		return (d[at] & 0x7f) << 21 | (d[at + 1] & 0x7f) << 14 | (d[at + 2] & 0x7f) << 7 | (d[at + 3] & 0x7f);
	}

	private static int int32(byte[] d, int at) {
		// Plain big-endian: 00 00 01 00 gives 256.
		return (d[at] & 0xff) << 24 | (d[at + 1] & 0xff) << 16 | (d[at + 2] & 0xff) << 8 | (d[at + 3] & 0xff);
	}

	private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			int n = in.read(b, off + total, len - total);
			// Returns less than len only when the stream ends first.
			if (n < 0) break;
			total += n;
		}
		return total;
	}
}
