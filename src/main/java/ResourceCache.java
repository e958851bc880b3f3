/*
 * Loads resources packed into files named "/N.dat", addressed by chunk N and entry number. A
 * static block reads "/data.h" once: a chunk count, then for each chunk a resource count and, per
 * entry, an int offset, an int size and a type byte. getResource reads a single entry and caches
 * it, loadChunk reads a whole chunk in one pass, and clearCache drops everything. Type 0 yields
 * raw bytes and type 1 an Image; any other type gives null, which stays uncached.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceCache {
    public static int[] counts;
    public static int[][] offsets;
    public static int[][] sizes;
    public static byte[][] types;
    /**
     * cache[chunk][entry] holds the loaded object; null means the entry is not loaded.
     */
    static Object[][] cache;

    static {
	// An IOException here is ignored, which leaves the arrays unset or partly filled.
	try {
	    InputStream inputStream = "/data.h".getClass().getResourceAsStream("/data.h");
	    DataInputStream dataInputStream = new DataInputStream(inputStream);
	    try {
		int chunkCount = dataInputStream.readInt();
		counts = new int[chunkCount];
		offsets = new int[chunkCount][];
		sizes = new int[chunkCount][];
		types = new byte[chunkCount][];
		cache = new Object[chunkCount][];
		int i = 0;
		while (i < chunkCount) {
		    int resourceCount = dataInputStream.readInt();
		    counts[i] = resourceCount;
		    offsets[i] = new int[resourceCount];
		    sizes[i] = new int[resourceCount];
		    types[i] = new byte[resourceCount];
		    cache[i] = new Object[resourceCount];
		    int entry = 0;
		    while (entry < resourceCount) {
			offsets[i][entry] = dataInputStream.readInt();
			sizes[i][entry] = dataInputStream.readInt();
			types[i][entry] = dataInputStream.readByte();
			entry++;
		    }
		    i++;
		}
	    } finally {
		dataInputStream.close();
	    }
	} catch (IOException ex) {
	}
    }

    /**
     * Reads the entries in order by their sizes alone, so it relies on entries lying back to back
     * from the start of the file. Entries already cached are skipped rather than read again.
     */
    public static void loadChunk(int chunkId) throws IOException {
	String name = "/" + chunkId + ".dat";
	InputStream inputStream = name.getClass().getResourceAsStream(name);
	DataInputStream dataInputStream = new DataInputStream(inputStream);
	int resourceCount = counts[chunkId];
	int entry = 0;
	while (entry < resourceCount) {
	    int size = sizes[chunkId][entry];
	    if (cache[chunkId][entry] == null) {
		byte type = types[chunkId][entry];
		cache[chunkId][entry] = readResource(dataInputStream, size,
			type);
	    } else {
		dataInputStream.skipBytes(size);
	    }
	    entry++;
	}
	dataInputStream.close();
	dataInputStream = null;
    }

    public static Object readResource(DataInputStream dataInputStream,
	    int size, byte type) throws IOException {
	Object obj = null;
	byte[] resourceData = readBytes(dataInputStream, size);
	switch (type) {
	case 0:
	    obj = resourceData;
	    break;

	case 1:
	    obj = Image.createImage(resourceData, 0, resourceData.length);
	    break;

	default:
	    break;
	}
	return obj;
    }

    /**
     * Opens the chunk file only for an uncached entry; a cached object returns without any I/O.
     */
    public static Object getResource(int chunkId, int entry) throws IOException {
	Object obj = null;
	if (cache[chunkId][entry] != null) {
	    obj = cache[chunkId][entry];
	} else {
	    String name = "/" + chunkId + ".dat";
	    int size = sizes[chunkId][entry];
	    int offset = offsets[chunkId][entry];
	    byte type = types[chunkId][entry];
	    InputStream is = name.getClass().getResourceAsStream(name);
	    DataInputStream dataInputStream = new DataInputStream(is);
	    dataInputStream.skipBytes(offset);
	    obj = readResource(dataInputStream, size, type);
	    cache[chunkId][entry] = obj;
	    dataInputStream.close();
	    dataInputStream = null;
	}
	return obj;
    }

    public static void clearCache() {
	int chunkCount = cache.length;
	for (int chunkId = 0; chunkId < chunkCount; chunkId++) {
	    clearChunk(chunkId);
	}
	System.gc();
    }

    public static void clearChunk(int chunkId) {
	int resourceCount = cache[chunkId].length;
	for (int entry = 0; entry < resourceCount; entry++) {
	    clearEntry(chunkId, entry);
	}
    }

    public static void clearEntry(int chunkId, int entry) {
	cache[chunkId][entry] = null;
    }

    public static Image getImage(int chunkId, int entry) throws IOException {
	return (Image) getResource(chunkId, entry);
    }

    public static byte[] readBytes(DataInputStream dataInputStream, int length)
	    throws IOException {
	byte[] data = new byte[length];
	// readFully throws EOFException if the stream ends before length bytes.
	dataInputStream.readFully(data);
	return data;
    }
}
