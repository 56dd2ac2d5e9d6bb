// Stand-in for the platform's stream serialization helpers (com.garnolor.dqc.commons.serialize.Serialize).
package com.garnolor.dqc.commons.serialize;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Binary values on streams, big-endian. Boxed values may be null: they are preceded by a byte
 * that is 0 for null and 1 otherwise. A string is its UTF-8 byte count (-1 for null) followed by
 * the bytes. Reading past the end of the stream throws EOFException.
 */
public class Serialize {

	public static void serializeInt(int v, OutputStream os) throws IOException {
		new DataOutputStream(os).writeInt(v);
	}

	public static int deserializeInt(InputStream is) throws IOException {
		return new DataInputStream(is).readInt();
	}

	public static void serializeInteger(Integer v, OutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		out.writeBoolean(v != null);
		if (v != null) {
			out.writeInt(v);
		}
	}

	public static Integer deserializeInteger(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);
		return in.readBoolean() ? in.readInt() : null;
	}

	public static void serializeLong(Long v, OutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		out.writeBoolean(v != null);
		if (v != null) {
			out.writeLong(v);
		}
	}

	public static Long deserializeLong(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);
		return in.readBoolean() ? in.readLong() : null;
	}

	public static void serializeString(String v, OutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		if (v == null) {
			out.writeInt(-1);
			return;
		}
		byte[] data = v.getBytes(StandardCharsets.UTF_8);
		out.writeInt(data.length);
		out.write(data);
	}

	public static String deserializeString(InputStream is) throws IOException {
		DataInputStream in = new DataInputStream(is);
		int len = in.readInt();
		if (len < 0) {
			return null;
		}
		byte[] data = new byte[len];
		in.readFully(data);
		return new String(data, StandardCharsets.UTF_8);
	}
}
