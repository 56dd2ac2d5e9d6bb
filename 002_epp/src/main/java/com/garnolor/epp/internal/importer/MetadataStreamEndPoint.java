package com.garnolor.epp.internal.importer;

/**
 * The application metadata of the server, listing both the importer and the exporter service.
 */
public class MetadataStreamEndPoint extends AbstractMetadataStreamEndPoint {

	public MetadataStreamEndPoint() {
		super(true, true);
	}
}
