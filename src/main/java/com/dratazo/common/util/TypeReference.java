/*
 * Keeps the type argument of an anonymous subclass, read from its generic superclass at
 * construction, so a full generic type is still available at run time.
 */
package com.dratazo.common.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type: {@code new TypeReference<List<X>>(){}.getType()}.
 */
public abstract class TypeReference<T> {
    private final Type type;

    protected TypeReference() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
