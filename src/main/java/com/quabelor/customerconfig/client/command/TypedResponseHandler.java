/*
 * Turns a success body into a typed value. A static factory builds the Jackson JavaType once: for
 * a plain class, a List of one element class, or a Map of key and value classes. handleEntity
 * reads the body with AbstractCommand's shared reader, so unknown properties are ignored here as
 * they are elsewhere.
 */
package com.quabelor.customerconfig.client.command;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.impl.client.AbstractResponseHandler;

/**
 * Reads a success response body as JSON of one type. Statuses of 300 and up throw
 * HttpResponseException before the body is read.
 */
public final class TypedResponseHandler<T> extends AbstractResponseHandler<T> {

	private final JavaType type;

	private TypedResponseHandler(JavaType type) {
		this.type = type;
	}

	public static <T> TypedResponseHandler<T> forClass(Class<T> valueClass) {
		return new TypedResponseHandler<>(TypeFactory.defaultInstance().constructType(valueClass));
	}

	public static <E> TypedResponseHandler<List<E>> forList(Class<E> elementClass) {
		// forList(String.class) gives a handler that reads ["a","b"] as a List<String>.
		return new TypedResponseHandler<>(TypeFactory.defaultInstance().constructCollectionType(List.class, elementClass));
	}

	public static <K, V> TypedResponseHandler<Map<K, V>> forMap(Class<K> keyClass, Class<V> valueClass) {
		return new TypedResponseHandler<>(TypeFactory.defaultInstance().constructMapType(Map.class, keyClass, valueClass));
	}

	@Override
	public T handleEntity(HttpEntity entity) throws IOException {
		return AbstractCommand.OBJECT_READER.forType(type).readValue(entity.getContent());
	}

}
