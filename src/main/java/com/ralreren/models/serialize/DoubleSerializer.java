/*
 * Gson serializer for Double that writes values equal to their int truncation as integers, so 3.0
 * becomes 3 while 3.5 stays 3.5.
 */
package com.ralreren.models.serialize;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class DoubleSerializer implements JsonSerializer<Double> {
    // Whole numbers are written without a fractional part
    @Override
    public JsonElement serialize(final Double src_, final Type type_of_src_, final JsonSerializationContext context_) {
        // intValue saturates at the int range, so 1e10 becomes 2147483647, fails the equality and
        // is still written as a double; NaN also fails it.
        return new JsonPrimitive(
                src_.doubleValue() == src_.intValue() ? (Number) src_.intValue() : src_.doubleValue()
        );
    }
}
