package com.ralnotor.troposphere.models;

import com.ralnotor.troposphere.cache.CacheResponse;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.Locale;

/**
 * A vector of byte strings read in place from a downloaded search index, without parsing it
 * first. From its offset, all integers big-endian: the count N (4 bytes), N + 1 element offsets
 * (4 bytes each, counted from the end of this table), then the elements. The index holds two
 * vectors back to back: the entries, each a JSON string {"l": label, "u": url, "t": type}, and
 * the words, sorted by their bytes, each the lower-case word in UTF-8, a 0 byte and the positions
 * of the entries that hold it (ascending, calculateIntSize bytes each). A response that brought
 * no index (not a 200) reads as an empty vector.
 */
public class FastVector {
	private final byte[] data;
	private final int start;
	private final int count;
	private int entryCount;
	private int intSize = 4;

	public FastVector(CacheResponse response, int offset) {
		byte[] d = response.getData();
		data = d == null || response.getStatusCode() != 200 ? new byte[0] : d;
		start = offset;
		count = isEmpty() ? 0 : readInt(start, 4);
	}

	/** The number of elements. */
	public int getCount() {
		return count;
	}

	/** The vector's length in bytes, where the next vector begins. */
	public int getLength() {
		return isEmpty() ? 0 : 4 + 4 * (count + 1) + offset(count);
	}

	private boolean isEmpty() {
		return start + 4 > data.length;
	}

	/** Entry positions take the fewest bytes that hold entryCount - 1. */
	public void calculateIntSize(int entryCount) {
		this.entryCount = entryCount;
		intSize = 1;
		while (entryCount - 1 >= 1L << (8 * intSize)) intSize++;
	}

	/** Element i as UTF-8 text. */
	public String getString(int i) {
		return new String(data, elementStart(i), elementStart(i + 1) - elementStart(i), StandardCharsets.UTF_8);
	}

	/**
	 * The positions (ascending) of the entries that hold, for each word of the query, a word that
	 * begins with it; a query without words finds nothing.
	 */
	public int[] findInIndex(String query) {
		BitSet found = null;
		for (String word : query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
			if (word.isEmpty()) continue;
			byte[] prefix = word.getBytes(StandardCharsets.UTF_8);
			BitSet hits = new BitSet(entryCount);
			for (int i = firstNotBelow(prefix); i < count && compare(i, prefix) == 0; i++) {
				int wordEnd = elementStart(i) + prefix.length;
				while (data[wordEnd] != 0) wordEnd++;
				for (int p = wordEnd + 1; p + intSize <= elementStart(i + 1); p += intSize) hits.set(readInt(p, intSize));
			}
			if (found == null) found = hits;
			else found.and(hits);
		}
		int[] positions = new int[found == null ? 0 : found.cardinality()];
		for (int k = 0, p = -1; k < positions.length; k++) positions[k] = p = found.nextSetBit(p + 1);
		return positions;
	}

	/** Binary search for the first element whose bytes are not below prefix. */
	private int firstNotBelow(byte[] prefix) {
		int low = 0, high = count;
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (compare(mid, prefix) < 0) low = mid + 1;
			else high = mid;
		}
		return low;
	}

	/** Element i against prefix, bytes unsigned; an element that begins with prefix is not below it. */
	private int compare(int i, byte[] prefix) {
		int s = elementStart(i), length = elementStart(i + 1) - s;
		for (int k = 0; k < prefix.length; k++) {
			if (k == length) return -1;
			int d = (data[s + k] & 0xff) - (prefix[k] & 0xff);
			if (d != 0) return d;
		}
		return 0;
	}

	private int offset(int i) {
		return readInt(start + 4 + 4 * i, 4);
	}

	private int elementStart(int i) {
		return start + 4 + 4 * (count + 1) + offset(i);
	}

	private int readInt(int at, int size) {
		int v = 0;
		for (int i = 0; i < size; i++) v = (v << 8) | (data[at + i] & 0xff);
		return v;
	}
}
