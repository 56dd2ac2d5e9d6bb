/*
 * Supplies the index repository base with a Lucene directory that reads and writes the index files
 * directly in one folder.
 */
package com.garnolor.epp.core.data.lucene.repository.plain;

import com.garnolor.epp.core.data.lucene.IndexRepository;
import com.garnolor.epp.core.data.lucene.RepoFieldInfo;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.NIOFSDirectory;

/**
 * Index kept unchanged in a filesystem folder.
 */
public class PlainIndexRepository extends IndexRepository {

	private final File folder;

	public PlainIndexRepository(Collection<RepoFieldInfo> fields, File folder, boolean readOnly) {
		super(fields, readOnly);
		this.folder = folder;
	}

	@Override
	protected Directory prepareDirectory() throws IOException {
		// Each call opens a new NIOFSDirectory over the folder, so the bytes on disk are exactly
		// what Lucene writes.
		return new NIOFSDirectory(folder.toPath());
	}
}
