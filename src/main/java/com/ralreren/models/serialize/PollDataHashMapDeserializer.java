/*
 * Rebuilds a poll data map from a JSON object, keying each member by SC.toInt of its name. String
 * primitives stay String, other primitives become Integer, and arrays become a LinkedList of
 * Integer. Members that are objects or JSON null match neither branch and are skipped.
 */
package com.ralreren.models.serialize;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.ralreren.utilities.SC;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;

public final class PollDataHashMapDeserializer implements JsonDeserializer<HashMap> {
    @Override
    public final HashMap deserialize(final JsonElement json_, final Type type_of_t_, final JsonDeserializationContext context_) throws JsonParseException {
        final HashMap<Integer, Object> hash_map = new HashMap<>();
        final JsonObject json_object = json_.getAsJsonObject();

        // If two names give the same SC.toInt result, the later put overwrites the earlier value.
        for (final String key : json_object.keySet()) {
            final JsonElement e = json_object.get(key);

            if (e.isJsonPrimitive()) {
                final JsonPrimitive p = e.getAsJsonPrimitive();
                if (p.isString()) {
                    hash_map.put(SC.toInt(key), p.getAsString());
                } else {
                    // Numbers and booleans land here: 2.7 becomes 2, while a boolean fails to
                    // parse and throws.
                    hash_map.put(SC.toInt(key), p.getAsInt());
                }
                continue;
            }

            if (e.isJsonArray()) {
                final JsonArray e_array = e.getAsJsonArray();
                final LinkedList<Integer> int_list = new LinkedList<>();
                // The list goes into the map before it is filled, so the map sees every element;
                // an empty array yields an empty list.
                hash_map.put(SC.toInt(key), int_list);

                for (final JsonElement elm : e_array) {
                    // An object or null element makes getAsInt throw, which aborts the whole map.
                    int_list.add(elm.getAsInt());
                }
            }
        }

        return hash_map;
    }
}
