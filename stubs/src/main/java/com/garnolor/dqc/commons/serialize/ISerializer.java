// Stand-in for the platform's binary serializer (com.garnolor.dqc.commons.serialize.ISerializer).
package com.garnolor.dqc.commons.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes objects of one type to a stream and reads them back.
 */
public interface ISerializer<T> {
	void serialize(T object, OutputStream output) throws IOException;

	T deserialize(InputStream input) throws IOException;
}
