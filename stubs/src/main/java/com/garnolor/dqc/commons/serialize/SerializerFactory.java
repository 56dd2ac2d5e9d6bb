// Stand-in for the platform's serializer factory (com.garnolor.dqc.commons.serialize.SerializerFactory).
package com.garnolor.dqc.commons.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serializers for String and Long values, in the formats of {@link Serialize}.
 */
public class SerializerFactory {

	/** Serializer for non-null values of type. */
	public static <T> ISerializer<T> getSerializer(Class<T> type) {
		ISerializer<T> safe = getSafeSerializer(type);
		return new ISerializer<T>() {
			@Override
			public void serialize(T object, OutputStream output) throws IOException {
				if (object == null) {
					throw new NullPointerException("Null " + type.getSimpleName() + " cannot be serialized");
				}
				safe.serialize(object, output);
			}

			@Override
			public T deserialize(InputStream input) throws IOException {
				return safe.deserialize(input);
			}
		};
	}

	/** Serializer that also accepts null values. */
	public static <T> ISerializer<T> getSafeSerializer(Class<T> type) {
		if (type != String.class && type != Long.class) {
			throw new IllegalArgumentException("No serializer for " + type.getName());
		}
		return new ISerializer<T>() {
			@Override
			public void serialize(T object, OutputStream output) throws IOException {
				if (type == String.class) {
					Serialize.serializeString((String) object, output);
				} else {
					Serialize.serializeLong((Long) object, output);
				}
			}

			@Override
			public T deserialize(InputStream input) throws IOException {
				if (type == String.class) {
					return type.cast(Serialize.deserializeString(input));
				}
				return type.cast(Serialize.deserializeLong(input));
			}
		};
	}
}
