package com.lorberia.base.s3;

import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.Scanner;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * A stream that can be positioned.
 */
public class PositionableReadStream extends InputStream {

	protected int maxBufferSize;

	protected final S3ClientConnector clientConnector;

	protected Scanner scanner;

	protected int[] buffer;

	protected long bufferStartPosition;

	protected long bufferEndPosition;

	protected final String key;

	protected final ObjectMetadata metadata;

	protected long position = 0;

	protected long objectLength;

	/**
	 * Reads the object in pages of maxBufferSize bytes, fetching a new page from the connector
	 * whenever the position leaves the buffered window.
	 */
	public PositionableReadStream(S3ClientConnector clientConnector, String key, ObjectMetadata metadata, long position,
			int maxBufferSize) {
		this.clientConnector = clientConnector;
		this.key = key;
		this.metadata = metadata;
		// The object length comes from the metadata, so it reflects the version the metadata was
		// fetched for.
		this.objectLength = getLength();
		this.position = position;
		this.maxBufferSize = maxBufferSize;
		buffer = new int[maxBufferSize];
		// Loads the first page eagerly; a failed fetch is not reported here but shows up as end of
		// stream on read.
		getNextPage(position);
	}

	/*
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() {
		// A position outside [bufferStartPosition, bufferEndPosition] triggers a refetch starting
		// at that position; a failed fetch reads as end of stream.
		if (position >= objectLength || ((position < bufferStartPosition || position > bufferEndPosition)
				&& !getNextPage(position))) {
			return -1;
		} else {
			// Bytes are stored as ints 0..255 in the buffer, so the returned value matches the
			// InputStream contract.
			int b = buffer[(int) (position - bufferStartPosition)];
			position++;
			return b;
		}
	}

	/**
	 * Makes the window start at the given position; with a 65536-byte buffer and position 1000,
	 * the window covers 1000..66535. After a failed fetch the window is empty, so the next read
	 * fetches again.
	 */
	public boolean getNextPage(long position) {
		boolean fetched = clientConnector.getRange(key, metadata.getVersionId(), position, buffer);
		bufferStartPosition = position;
		bufferEndPosition = fetched ? bufferStartPosition + buffer.length - 1 : bufferStartPosition - 1;
		return fetched;
	}

	/**
	 * Answer the contents of the stream, without changing position.
	 * 
	 * @return the contents
	 */
	public String getContents() {
		// Reads the whole object from position 0 and then restores the caller's position.
		long currentPosition = position;
		position = 0;
		StringWriter writer = new StringWriter();
		int next;
		while ((next = read()) != -1) {
			writer.write(next);
		}
		position = currentPosition;
		return writer.toString();
	}

	@Override
	public PositionableReadStream clone() {
		// Opens a new stream on the same key and metadata at the current position; it fetches its
		// own first page.
		return clientConnector.openPositionableReadStream(key, metadata, position);
	}

	/**
	 * Returns the position of the next occurrence of the specified substring,
	 * starting at the current position, or -1 if there is none. Does not change
	 * position.
	 * 
	 * @param str
	 *            the substring to look for.
	 */
	public long indexOf(String str) {
		// Advances one byte at a time, testing for a match at each position, and restores the
		// position whether or not a match is found.
		long currentPosition = position;
		int[] chars = str.chars().toArray();
		while (!nextMatches(chars)) {
			if (read() == -1) {
				position = currentPosition;
				return -1;
			}
		}
		long ans = position;
		position = currentPosition;
		return ans;
	}

	/**
	 * @param chars the characters to test.
	 * @return true, if the next chars in the stream match the given array.
	 */
	public boolean nextMatches(int[] chars) {
		int charsLastIndex = chars.length - 1;
		// Refetches first so the whole candidate match lies in one buffered window.
		long endReadPosition = position + charsLastIndex;
		if (endReadPosition > bufferEndPosition) {
			if (!getNextPage(position)) {
				return false;
			}
		}
		long currentPosition = position;
		for (int i = 0; i <= charsLastIndex; i++) {
			if (chars[i] != read()) {
				position = currentPosition;
				return false;
			}
		}
		position = currentPosition;
		return true;
	}

	/**
	 * @param length
	 *            the length to read.
	 * @return the characters in the stream from the current position of the
	 *         specified length, without changing position.
	 */
	public String peekFor(long length) {
		// Refetches when the requested span runs past the buffered window, so the peek does not
		// need a page change midway.
		if (position + length > bufferEndPosition) {
			if (!getNextPage(position)) {
				return null;
			}
		}
		long currentPosition = position;
		String ans = readTo(position + length);
		position = currentPosition;
		return ans;
	}

	/**
	 * @param length
	 *            the length to read.
	 * @return the characters in the stream from the current position of the
	 *         given length.
	 */
	public String read(int length) {
		return readTo(position + length);
	}

	/**
	 * @param endPosition
	 *            the position to read to.
	 * @return all the characters in the stream from the current position up to the
	 *         given end position.
	 */
	public String readTo(long endPosition) {
		StringWriter writer = new StringWriter();
		// The end is capped at objectLength, and the returned text excludes endPosition itself; at
		// position 10 with endPosition 14, four characters are read.
		long end = Math.min(endPosition, objectLength);
		int length = (int) (end - position);
		if (length < 0) {
			return null;
		}
		for (int i = 0; i < length; i++) {
			writer.write(read());
		}
		return writer.toString();
	}

	/**
	 * @return an int stream of the next bytes.
	 */
	public IntStream intStream() {
		// The limit is computed once when the stream is built, from the position at that time.
		return IntStream.generate(() -> read()).limit(objectLength - position);
	}

	/**
	 * @return a character stream of the next bytes.
	 */
	public Stream<Character> characterStream() {
		return IntStream.generate(() -> read()).limit(objectLength - position).mapToObj(i -> (char) i);
	}

	/**
	 * The scanner is created once and keeps its own read-ahead buffer, so later setPosition calls
	 * do not discard text it has already consumed.
	 */
	public Scanner scanner() {
		if (scanner == null) {
			scanner = new Scanner(this);
		}
		return scanner;
	}

	public Stream<String> stringStream() {
		Scanner scanner = scanner();
		// This is an unbounded stream; the scanner throws once its input runs out.
		return Stream.generate(() -> scanner.next());
	}

	/**
	 * @return the position.
	 */
	public long getPosition() {
		return position;
	}

	/**
	 * @param position
	 *            the position to set.
	 */
	public void setPosition(long position) {
		this.position = position;
	}

	/**
	 * @param string
	 *            the substring to count.
	 * @return the number of occurrences of the given substring in the stream from
	 *         the current position.
	 */
	public int occurrences(String string) {
		// Tests for a match at the starting position, then once after each byte read; overlapping
		// matches are counted, and the stream is left at its end.
		int count = 0;
		int[] chars = string.chars().toArray();
		if (nextMatches(chars)) {
			count++;
		}
		while (read() != -1) {
			if (nextMatches(chars)) {
				count++;
			}
		}
		return count;
	}

	public String getVersionId() {
		return metadata.getVersionId();
	}

	public long getLength() {
		return metadata.getContentLength();
	}

}
