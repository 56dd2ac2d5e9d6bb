/*
 * Supplies the index repository base with a Lucene directory whose files are encrypted on disk.
 * TransformingDirectory wraps an NIOFSDirectory. Its createOutput gives a TransformingOutput,
 * which writes a fresh random header and then transformed content. Its openInput reads that header
 * first and returns a TransformingInput that transforms back on each read. Both sides share the
 * transformer and count content positions from the end of the header.
 */
package com.garnolor.epp.core.data.lucene.repository.transforming;

import com.garnolor.epp.core.data.lucene.IndexRepository;
import com.garnolor.epp.core.data.lucene.RepoFieldInfo;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.zip.CRC32;

import org.apache.lucene.store.BufferedIndexInput;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FilterDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.NIOFSDirectory;

/**
 * Index kept in a filesystem folder with every file passed through a {@link DefaultDataTransformer},
 * so the files on disk are encrypted. Lucene sees plain content: lengths, positions and checksums
 * all refer to the bytes after the header, before transformation.
 */
public class TransformingIndexRepository extends IndexRepository {

	/**
	 * Every file on disk is this many bytes longer than the content Lucene sees.
	 */
	private static final int HEADER = DefaultDataTransformer.HEADER_LENGTH;

	private final File folder;

	private final DefaultDataTransformer transformer;

	public TransformingIndexRepository(Collection<RepoFieldInfo> fields, File folder, DefaultDataTransformer transformer, boolean readOnly) {
		super(fields, readOnly);
		this.folder = folder;
		this.transformer = transformer;
	}

	@Override
	protected Directory prepareDirectory() throws IOException {
		return new TransformingDirectory(new NIOFSDirectory(folder.toPath()));
	}

	private class TransformingDirectory extends FilterDirectory {

		TransformingDirectory(Directory in) {
			super(in);
		}

		@Override
		public long fileLength(String name) throws IOException {
			// Example: a file of 116 bytes on disk reports a length of 100.
			return in.fileLength(name) - HEADER;
		}

		@Override
		public IndexOutput createOutput(String name, IOContext context) throws IOException {
			return new TransformingOutput(in.createOutput(name, context));
		}

		@Override
		public IndexInput openInput(String name, IOContext context) throws IOException {
			IndexInput input = in.openInput(name, context);
			byte[] header = new byte[HEADER];
			try {
				input.readBytes(header, 0, HEADER);
			} catch (IOException e) {
				// Closes the delegate before rethrowing, since no wrapper exists yet that could
				// close it.
				input.close();
				throw e;
			}
			return new TransformingInput("transforming(" + input + ")", input, header, context);
		}
	}

	/**
	 * Writes the header, then the content in transformed chunks. The checksum covers the plain
	 * content.
	 */
	private class TransformingOutput extends IndexOutput {

		private final IndexOutput out;
		private final byte[] header = transformer.createHeader();
		private final byte[] buffer = new byte[8192];
		private final CRC32 crc = new CRC32();
		private int used;
		private long pos;

		TransformingOutput(IndexOutput out) throws IOException {
			super("transforming(" + out + ")");
			this.out = out;
			// Written untransformed before any content, so content position 0 sits at disk offset
			// HEADER.
			out.writeBytes(header, HEADER);
		}

		@Override
		public void writeByte(byte b) throws IOException {
			if (used == buffer.length) {
				flushBuffer();
			}
			buffer[used++] = b;
			// The checksum is taken over plain bytes, before flushBuffer transforms them in the
			// buffer.
			crc.update(b);
			pos++;
		}

		@Override
		public void writeBytes(byte[] b, int offset, int length) throws IOException {
			crc.update(b, offset, length);
			while (length > 0) {
				if (used == buffer.length) {
					flushBuffer();
				}
				int n = Math.min(length, buffer.length - used);
				System.arraycopy(b, offset, buffer, used, n);
				used += n;
				pos += n;
				offset += n;
				length -= n;
			}
		}

		private void flushBuffer() throws IOException {
			// pos - used is the content position of buffer[0]; for example, pos 8200 with used 8
			// gives 8192. The buffer is transformed in place, so used must drop to 0 after the
			// write.
			transformer.transform(header, pos - used, buffer, 0, used);
			out.writeBytes(buffer, 0, used);
			used = 0;
		}

		@Override
		public long getFilePointer() {
			return pos;
		}

		@Override
		public long getChecksum() throws IOException {
			return crc.getValue();
		}

		@Override
		public void close() throws IOException {
			try {
				// Writes whatever is still buffered; with nothing buffered it transforms and
				// writes zero bytes. The delegate is closed even if this step throws.
				flushBuffer();
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Reads from the delegate at the header offset and transforms back. Clones get their own
	 * delegate clone; slices are handled by BufferedIndexInput through clones.
	 */
	private class TransformingInput extends BufferedIndexInput {

		private IndexInput in;
		private final byte[] header;

		TransformingInput(String description, IndexInput in, byte[] header, IOContext context) {
			super(description, context);
			this.in = in;
			this.header = header;
		}

		@Override
		protected void readInternal(byte[] b, int offset, int length) throws IOException {
			long pos = getFilePointer();
			// The bounds are checked against content length. Example: pos 100 and length 50 read
			// disk bytes 116 to 165, which are transformed from content position 100.
			if (pos + length > length()) {
				throw new EOFException("read past EOF: " + this);
			}
			in.seek(HEADER + pos);
			in.readBytes(b, offset, length);
			transformer.transform(header, pos, b, offset, length);
		}

		@Override
		protected void seekInternal(long pos) throws IOException {
			// every read seeks the delegate itself
		}

		@Override
		public long length() {
			// Same header offset as fileLength in the directory.
			return in.length() - HEADER;
		}

		@Override
		public TransformingInput clone() {
			TransformingInput c = (TransformingInput) super.clone();
			// The delegate is cloned so that each clone seeks and reads on its own; the header
			// array is shared and only read.
			c.in = in.clone();
			return c;
		}

		@Override
		public void close() throws IOException {
			in.close();
		}
	}
}
