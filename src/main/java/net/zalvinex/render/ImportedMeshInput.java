/*
 * Opens a gzip-compressed mesh stream and checks its header, a magic int followed by a version
 * from 1 to 4. Version 1 is handed back as the streaming input. Later versions are read fully into
 * memory, with a decoded cap of 96 MiB. restore then walks the bone and mesh layout and rewrites
 * each vertex and index block in place from byte planes, then stamps version 1 into the header, so
 * callers always read the version-1 layout. The stream is closed on any failure.
 */
package net.zalvinex.render;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

final class ImportedMeshInput {
	private static final int MAGIC = 0x4D574D33;
	private static final int MAX_BYTES = 96 * 1024 * 1024;

	private ImportedMeshInput() {}

	static DataInputStream open(InputStream source) throws IOException {
		DataInputStream input = new DataInputStream(new BufferedInputStream(new GZIPInputStream(source)));
		try {
			// The mark and reset leave the magic and version in the stream, so the caller's reader
			// still starts at the header.
			input.mark(8);
			if (input.readInt() != MAGIC) {
				throw new IOException("Unsupported imported mesh magic");
			}
			int version = input.readInt();
			if (version < 1 || version > 4) {
				throw new IOException("Unsupported imported mesh version: " + version);
			}
			input.reset();
			if (version == 1) {
				return input;
			}
			// Requesting one byte past the cap detects an oversized mesh without reading the rest
			// of it.
			byte[] bytes = input.readNBytes(MAX_BYTES + 1);
			if (bytes.length > MAX_BYTES) {
				throw new IOException("Imported mesh exceeds decoded size limit");
			}
			restore(bytes, version);
			input.close();
			return new DataInputStream(new ByteArrayInputStream(bytes));
		} catch (IOException | RuntimeException error) {
			input.close();
			throw error;
		}
	}

	private static void restore(byte[] data, int version) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		try {
			// Skips the 8 header bytes, the magic and the version.
			buffer.position(8);
			int bones = count(buffer, 4096);
			for (int i = 0; i < bones; i++) {
				string(buffer);
				// Each bone is a length-prefixed name followed by 72 fixed bytes.
				skip(buffer, 72);
			}
			skip(buffer, 17);
			int meshes = count(buffer, 512);
			for (int i = 0; i < meshes; i++) {
				string(buffer);
				string(buffer);
				skip(buffer, 2);
				int vertices = count(buffer, 2_000_000), influences = count(buffer, 32);
				int indices = count(buffer, 6_000_000);
				// A vertex row is 36 bytes plus 8 per influence. With 4 influences a row is 68
				// bytes, or 17 int words, per vertex.
				restoreBlock(data, buffer, vertices, 36 + influences * 8, version);
				restoreBlock(data, buffer, indices, 4, version);
			}
			// The packed layout must be consumed exactly; any leftover bytes reject the mesh.
			if (buffer.hasRemaining()) {
				throw new IOException("Unexpected trailing imported mesh data");
			}
			// The version is written at offset 4 in ByteBuffer's default big-endian order.
			buffer.putInt(4, 1);
		} catch (BufferUnderflowException | IndexOutOfBoundsException error) {
			throw new IOException("Truncated packed imported mesh", error);
		}
	}

	// Rebuilds rows from byte planes in place; versions 3 and 4 also undo an XOR or additive delta per word column.
	private static void restoreBlock(byte[] data, ByteBuffer buffer, int count, int stride, int version)
			throws IOException {
		int start = buffer.position();
		// The long product keeps count times stride from overflowing int before skip checks it
		// against the bytes remaining.
		skip(buffer, (long) count * stride);
		// A copy is needed because the loop overwrites data while it still reads the planes.
		byte[] input = Arrays.copyOfRange(data, start, buffer.position());
		for (int word = 0; word < stride / 4; word++) {
			// The delta restarts at zero for each word column and chains down its rows. With
			// version 4, stored values 5, 2, 3 become 5, 7, 10.
			int previous = 0;
			for (int row = 0; row < count; row++) {
				int value = 0;
				for (int byteIndex = 0; byteIndex < 4; byteIndex++) {
					// Byte b of word w for row r sits at (w*4+b)*count + r and is assembled
					// big-endian. With count 3, input bytes 0 to 2 are the high bytes of rows 0 to
					// 2.
					value = value << 8 | input[(word * 4 + byteIndex) * count + row] & 255;
				}
				if (version == 3) {
					value ^= previous;
				} else if (version == 4) {
					value += previous;
				}
				previous = value;
				int at = start + row * stride + word * 4;
				data[at] = (byte) (value >>> 24);
				data[at + 1] = (byte) (value >>> 16);
				data[at + 2] = (byte) (value >>> 8);
				data[at + 3] = (byte) value;
			}
		}
	}

	private static int count(ByteBuffer buffer, int maximum) throws IOException {
		int value = buffer.getInt();
		// Negative counts and counts above the per-field maximum are both rejected before they
		// size any loop.
		if (value < 0 || value > maximum) {
			throw new IOException("Invalid imported mesh count: " + value);
		}
		return value;
	}

	private static void string(ByteBuffer buffer) throws IOException {
		// A string is an unsigned 16-bit length followed by that many bytes; the contents are
		// skipped.
		skip(buffer, Short.toUnsignedInt(buffer.getShort()));
	}

	private static void skip(ByteBuffer buffer, long bytes) throws IOException {
		if (bytes < 0 || bytes > buffer.remaining()) {
			throw new IOException("Truncated packed imported mesh block");
		}
		buffer.position(buffer.position() + (int) bytes);
	}
}
