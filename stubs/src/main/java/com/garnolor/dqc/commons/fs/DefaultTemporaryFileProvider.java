// Stand-in for the platform's default temporary file factory (com.garnolor.dqc.commons.fs.DefaultTemporaryFileProvider).
package com.garnolor.dqc.commons.fs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * Creates empty files in the directory named by java.io.tmpdir. A file is deleted when it is
 * released, or at the latest when the JVM exits.
 */
public class DefaultTemporaryFileProvider implements ITemporaryFileProvider {
	private static final DefaultTemporaryFileProvider INSTANCE = new DefaultTemporaryFileProvider();

	public static ITemporaryFileProvider getInstance() {
		return INSTANCE;
	}

	@Override
	public ITemporaryFile createTemporaryFile() throws IOException {
		File file = File.createTempFile("dqc", ".tmp");
		file.deleteOnExit();
		return new ITemporaryFile() {
			@Override
			public File getFile() {
				return file;
			}

			@Override
			public void truncate() {
				try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
					raf.setLength(0);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}

			@Override
			public void release() {
				file.delete();
			}
		};
	}
}
