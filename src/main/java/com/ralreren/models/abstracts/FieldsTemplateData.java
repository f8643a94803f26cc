/*
 * Base class for records that hold poll answers in poll_data, keyed by field id. Each value is a
 * String, an Integer or a LinkedList<Integer>. The static parcel helpers write each entry as key,
 * type tag and payload, and read that layout back. clonePollData copies the map for the
 * subclasses' clone methods. JSONFactory converts to and from JSON and can cache one deserializing
 * Gson between allocForDeserialization and freeForDeserialization calls.
 */
package com.ralreren.models.abstracts;

import android.os.Parcel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralreren.models.serialize.DoubleSerializer;
import com.ralreren.models.serialize.PollDataHashMapDeserializer;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public abstract class FieldsTemplateData {
    public HashMap<Integer, Object> poll_data;

    protected FieldsTemplateData() {
        poll_data = new HashMap<>();
    }

    /**
     * Reads the layout writeToParcel produces: an entry count, then for each entry its key, tag
     * and payload. A list payload is its size followed by its ints. A count of 0 or less reads no
     * entries, and a repeated key keeps the last value read.
     */
    public static HashMap<Integer, Object> readFromParcel(final Parcel source) {
        final HashMap<Integer, Object> fields = new HashMap<>();

        int multiChoiceSize;
        Object value;
        for (int i = source.readInt() - 1; i >= 0; --i) {
            final int key = source.readInt();

            // 1: text, 3: single int, anything else: list of ints
            switch (source.readInt()) {
                case FieldsTemplate.TYPE_TEXT:
                    value = source.readString();
                    break;

                case FieldsTemplate.TYPE_SINGLE_CHOICE:
                    value = source.readInt();
                    break;

                // The writer only emits tags 1, 3 and 4, so the list branch catches 4 here.
                default:
                    final LinkedList<Integer> multiChoiceList = new LinkedList<>();
                    multiChoiceSize = source.readInt();
                    for (int u = multiChoiceSize - 1; u >= 0; --u) {
                        multiChoiceList.add(source.readInt());
                    }
                    value = multiChoiceList;
                    break;

            }

            fields.put(key, value);
        }

        return fields;
    }

    /**
     * Picks the tag from the value's runtime class, so {7: "abc"} writes 1, 7, 1, "abc". Any value
     * that is neither a String nor an Integer is cast to LinkedList, and a null value reaches
     * size() and throws NullPointerException.
     */
    public static void writeToParcel(final Parcel dest, final HashMap<Integer, Object> data) {
        dest.writeInt(data.size());
        for (final Map.Entry<Integer, Object> entry : data.entrySet()) {
            dest.writeInt(entry.getKey());
            final Object value = entry.getValue();

            switch (value instanceof String ? FieldsTemplate.TYPE_TEXT : value instanceof Integer ? FieldsTemplate.TYPE_SINGLE_CHOICE : FieldsTemplate.TYPE_MULTI_CHOICE) {
                case FieldsTemplate.TYPE_TEXT:
                    dest.writeInt(FieldsTemplate.TYPE_TEXT);
                    dest.writeString((String) value);
                    break;

                case FieldsTemplate.TYPE_SINGLE_CHOICE:
                    dest.writeInt(FieldsTemplate.TYPE_SINGLE_CHOICE);
                    dest.writeInt((Integer) value);
                    break;

                default:
                    final LinkedList<Integer> multiChoiceList = (LinkedList<Integer>) value;
                    dest.writeInt(FieldsTemplate.TYPE_MULTI_CHOICE);
                    dest.writeInt(multiChoiceList.size());
                    for (final Integer mcValue: multiChoiceList) {
                        dest.writeInt(mcValue);
                    }
                    break;

            }
        }
    }

    /**
     * Strings and Integers are immutable and are shared, while lists get their own shallow copy of
     * Integers. A value of any other type, or null, is left out of the copy.
     */
    public static HashMap<Integer, Object> clonePollData(final HashMap<Integer, Object> poll_data) {
        final HashMap<Integer, Object> clone_poll_data = new HashMap<>(poll_data.size());

        Integer key;
        Object value;
        for (final Iterator<Integer> pollDataIt = poll_data.keySet().iterator(); pollDataIt.hasNext();) {
            value = poll_data.get(key = pollDataIt.next());

            if (value instanceof String || value instanceof Integer) {
                clone_poll_data.put(key, value);
            } else if (value instanceof LinkedList) {
                clone_poll_data.put(key, ((LinkedList) value).clone());
            }
        }

        return clone_poll_data;
    }

    public static final class JSONFactory {
        /**
         * A shared cached instance. While it is set, fromJSON reuses it instead of building a new
         * Gson on each call.
         */
        private static Gson gson_deserializer;

        public static void allocForDeserialization() {
            gson_deserializer = makeGson();
        }

        public static void freeForDeserialization() {
            gson_deserializer = null;
        }

        private static Gson makeGson() {
            final GsonBuilder builder = new GsonBuilder();
            // The TypeToken keeps the generic arguments, so the adapter applies to fields declared
            // as HashMap<Integer, Object>, like poll_data.
            final Type type = new TypeToken<HashMap<Integer, Object>>(){}.getType();
            builder.registerTypeAdapter(type, new PollDataHashMapDeserializer());

            return builder.create();
        }

        /**
         * Only serializes, so only the Double adapter is registered; no poll data deserializer is
         * needed.
         */
        public static String toJSON(final FieldsTemplateData template_data) {
            final GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Double.class, new DoubleSerializer());

            final Gson gson = builder.create();
            return gson.toJson(template_data);
        }

        public static String toJSONTransferArray(final Object[] templates_data) {
            final GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Double.class, new DoubleSerializer());

            final Gson gson = builder.create();
            return gson.toJson(templates_data);
        }

        public static <T extends FieldsTemplateData> T fromJSON(final String json, final Class<T> template_data_cls) {
            final Gson gson = gson_deserializer == null ? makeGson() : gson_deserializer;

            return gson.fromJson(json, template_data_cls);
        }

        /**
         * Builds a fresh Gson on every call. Excluding only static fields replaces Gson's default
         * exclusion, so transient fields such as VisitImage.temp are filled from the JSON here.
         */
        public static <T> T fromJSONTransferArray(final String json, final Type type) {
            final GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(new TypeToken<HashMap<Integer, Object>>(){}.getType(), new PollDataHashMapDeserializer());
            builder.excludeFieldsWithModifiers(Modifier.STATIC);

            final Gson gson = builder.create();
            return gson.fromJson(json, type);
        }
    }
}
