/*
 * Reads length-prefixed, little-endian binary documents from a stream into one reused BSON record.
 * getBSON clears the record, and readBSON loads a whole document into mBuffer using its leading
 * four-byte size. readElement then walks the elements through the shared cursor mIndex until it
 * reads a zero type byte: strings fill headers or url, binary fills value, int32 fills statusCode,
 * and a nested "f" document goes through readFts and readKeywords into the reused FTS. Any
 * exception makes getBSON return null, and each call overwrites the objects it returned before, so
 * callers must copy what they need first.
 */
package com.ralnotor.troposphere.utils.bson;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BSONParser {

	public static final byte TYPE_FLOAT = 1;
	private static final byte TYPE_STRING = 2;
	private static final byte TYPE_DOCUMENT = 3;
	private static final byte TYPE_ARRAY = 4;
	private static final byte TYPE_BINARY = 5;
	private static final byte TYPE_NULL = 10;
	private static final byte TYPE_INT32 = 16;
	public static final byte TYPE_BOOLEAN = 8;
	public static final byte TYPE_DATETIME = 9;
	public static final byte TYPE_OBJECTID = 7;
	public static final byte TYPE_REGEXP = 11;
	public static final byte TYPE_SYMBOL = 14;
	public static final byte TYPE_JAVASCRIPT = 13;
	public static final byte TYPE_JAVASCRIPT_WITH_SCOPE = 15;
	public static final byte TYPE_TIMESTAMP = 17;
	public static final byte TYPE_INT64 = 18;

	/**
	 * Single instance, cleared and refilled by every getBSON call and returned on success.
	 */
	private final BSON mBSON = new BSON();
	private final FTS mFTS = new FTS();
	private final InputStream inputStream;
	/**
	 * Replaced by a larger array when a document declares a bigger size, and never shrunk, so it
	 * keeps the largest size seen.
	 */
	private byte[] mBuffer = new byte[500000];
	/**
	 * Cursor into mBuffer, reset to 0 by readBSON and advanced by next, nextInt, nextString and
	 * nextCString.
	 */
	private int mIndex;

	public BSONParser(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public static class FTS {
		/**
		 * Shared sentinel assigned when "f" arrives as a null element, so an explicit null differs
		 * from a missing "f", which leaves fts null.
		 */
		public static final FTS NULL = new FTS();
		public String t;
		public String c;
		public String r;
		public ArrayList<String> k = new ArrayList<String>();
		public String s;
		public String i;

		void reset() {
			this.t = null;
			this.c = null;
			this.r = null;
			this.s = null;
			this.i = null;
			this.k.clear();
		}
	}

	public static class BSON {
		public String url;
		public byte[] value;
		public String headers;
		public int statusCode;
		public FTS fts;

		public void clear() {
			this.url = null;
			this.value = null;
			this.headers = null;
			// Documents without an int32 element therefore report 200.
			this.statusCode = 200;
			this.fts = null;
		}
	}
	
	public BSON getBSON() {
		mBSON.clear();
		try {
			// False means the stream ended before a full document arrived.
			if (!readBSON()) {
				return null;
			}
			while (readElement()) {
			}
		} catch (Exception e) {
			return null;
		}
		return mBSON;
	}

	private boolean readBSON() throws IOException {
		// First 4 bytes is the total bytes needed to be read
		mIndex = 0;
		int read = 0;
		// Loops because InputStream.read may return fewer bytes than requested.
		while (read < 4) {
			int sz = inputStream.read(mBuffer, read, 4-read);
			if (sz == -1) {
				return false;
			}
			read += sz;
		}
		// Reads from index 0 and leaves mIndex at 4, where the first type byte starts; the size
		// counts its own four bytes, so a size of 20 reads 16 more.
		int size = nextInt();
		// The size bytes are not copied into the new array, which is harmless because parsing
		// resumes at index 4.
		if (size > mBuffer.length) {
			mBuffer = new byte[size];
		}
		read = 4;
		while (read < size) {
			int sz = inputStream.read(mBuffer, read, size-read);
			if (sz == -1) {
				return false;
			}
			read += sz;
		}
		return true;
	}

	public byte next() {
		return mBuffer[mIndex++];
	}

	private int nextInt() {
		// Little-endian assembly: bytes 0x14, 0, 0, 0 give 20.
		return (mBuffer[mIndex++] & 0xFF) | ((mBuffer[mIndex++] & 0xFF) << 8) | ((mBuffer[mIndex++] & 0xFF) << 16)
				| ((mBuffer[mIndex++] & 0xFF) << 24);
	}

	/**
	 * The length includes the trailing zero byte, so length 6 for "hello" plus zero decodes 5
	 * bytes and moves the cursor 6; decoding uses the platform default charset.
	 */
	private String nextString() throws BSONException {
		int size = nextInt();
		int tmpIndex = mIndex;
		mIndex += size;
		return new String(mBuffer, tmpIndex, size - 1);
	}

	/**
	 * Leaves the cursor just past the zero terminator, while len excludes it.
	 */
	private String nextCString() throws BSONException {
		int len = 0;
		int tmpIndex = mIndex;
		while (next() != 0)
			len++;
		return new String(mBuffer, tmpIndex, len);
	}

	private boolean readElement() throws BSONException {
		byte type = next();
		if (type == 0)
			return false;
		String name = nextCString();
		switch (type) {
			case TYPE_BINARY: {
				// An int32 length comes first, then a subtype byte that is read and discarded.
				int bufferSize = nextInt();
				next();
				byte[] value = new byte[bufferSize];
				System.arraycopy(mBuffer, mIndex, value, 0, bufferSize);
				mIndex += bufferSize;
				mBSON.value = value;
				break;
			}
			case TYPE_STRING: {
				// Only "h", "k" and "r" are accepted; any other string name throws, so getBSON
				// returns null.
				switch (name) {
					case "h":
						mBSON.headers = nextString();
						break;
					case "k":
					case "r":
						mBSON.url = nextString();
						break;
					default:
						throw new IllegalArgumentException("The string  type " + name + " is not supported.");
				}
				break;
			}
			case TYPE_DOCUMENT:
				switch (name) {
					case "f":
						this.readFts();
				}
				break;
			case TYPE_NULL:
				if (name.equals("f")) {
					mBSON.fts = FTS.NULL;
				}
				break;
			// Every int32 goes to statusCode, whatever its name.
			case TYPE_INT32:
				mBSON.statusCode = nextInt();
				break;
			default:
				throw new IllegalArgumentException("The element type " + type + " is not supported.");
		}
		return true;
	}

	private void readFts() throws BSONException {
		// Binds the shared mFTS before resetting it, so fields from the previous document are
		// cleared.
		mBSON.fts = mFTS;
		mFTS.reset();
		// The embedded size is skipped; the loop instead stops at the embedded document's own zero
		// terminator.
		nextInt(); // Size
		byte type;
		while ((type = next()) != 0) {
			String name = nextCString();
			switch (type) {
				case TYPE_STRING:
					switch (name) {
						case "t": mFTS.t = nextString(); break;
						case "c": mFTS.c = nextString(); break;
						case "s": mFTS.s = nextString(); break;
						case "i": mFTS.i = nextString(); break;
						case "r": mFTS.r = nextString(); break;
					}
					break;
				case TYPE_ARRAY:
					if (name.equals("k")) {
						readKeywords();
					}
					break;
				case TYPE_NULL:
					break;
				default:
					throw new IllegalArgumentException("The element type " + type + " is not supported.");
			}
		}
	}

	/**
	 * Each array entry is a type byte that is only checked for non-zero, an index name that is
	 * discarded, and a string value appended to k.
	 */
	private void readKeywords() throws BSONException {
		nextInt(); // size
		while (next() != 0) {
			nextCString(); // name
			mFTS.k.add(nextString());
		}
	}

}
