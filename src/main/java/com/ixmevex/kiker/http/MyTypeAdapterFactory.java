/*
 * Gson type adapter factory that gives IntegerAdapter for primitive int and declines all other
 * types.
 */
package com.ixmevex.kiker.http;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public class MyTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<T> rawType = (Class<T>) type.getRawType();
        // Only primitive int matches; boxed Integer is a different Class and gets null, so Gson
        // uses its own adapter for it.
        if (rawType == int.class) {
            return (TypeAdapter<T>) new IntegerAdapter();
        } else {
            return null;
        }
    }
}
