/*
 * Describes a form as an array of field definitions, each with an id, an answer type, a default
 * answer and a visibility rule that can depend on another field's value. JSONFactory.fromJSON
 * builds one in two steps. First, FieldDeserializer creates a TextField or a ChoiceField for each
 * element by its type and keeps the conditional parent value as a raw JsonElement. Then a second
 * pass converts that value by looking up the parent field's type. getDefaultPollData turns the
 * defaults into a map keyed by field id, using the String, Integer and LinkedList shapes that
 * FieldsTemplateData parcels and copies.
 */
package com.ralreren.models.abstracts;

import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;

public abstract class FieldsTemplate {
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_NUMBER = 2;
    public static final int TYPE_SINGLE_CHOICE = 3;
    public static final int TYPE_MULTI_CHOICE = 4;

    public static final int VISIBILITY_ALWAYS = 1;
    public static final int VISIBILITY_CONDITIONAL = 2;

    public TextField[] fields;

    /**
     * Returns true as soon as any field qualifies. An empty array gives false, and a null fields
     * array throws.
     */
    public final boolean hasLightLayoutFields() {
        for (int i = fields.length - 1; i >= 0; --i) {
            if (fields[i].canLightLayout()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only fields with hasDefaultAnswer get an entry. A multi-choice default is wrapped in a
     * one-element list, so field id 7 of type 4 with default 12 gives {7: [12]}. The cast needs an
     * Integer default, which the deserializer supplies through getAsInt. The loop runs from the
     * end, so with duplicate ids the lowest-index field's value stays.
     */
    public final HashMap<Integer, Object> getDefaultPollData() {
        final HashMap<Integer, Object> def_poll_data = new HashMap<>();

        TextField field;
        Object data;
        for (int i = fields.length - 1; i >= 0; --i) {
            field = fields[i];
            if (field.hasDefaultAnswer) {
                if (field.type != FieldsTemplate.TYPE_MULTI_CHOICE) {
                    data = field.defaultAnswerValue;
                } else {
                    data = new LinkedList<Integer>();
                    ((LinkedList) data).add((Integer) field.defaultAnswerValue);
                }

                def_poll_data.put(field.id, data);
            }
        }

        return def_poll_data;
    }

    /**
     * Base field definition; the deserializer builds this class for every type except the two
     * choice types.
     */
    public static class TextField {
        public int id;
        public int type;
        public String name;
        public boolean mandatory;
        public boolean quick_access;
        public boolean hasDefaultAnswer;
        public Object defaultAnswerValue;
        public int visibility;
        public int visibilityConditionalParentId;
        public Object visibilityConditionalParentValue;

        public boolean isNumber() {
            return type == TYPE_NUMBER;
        }

        /**
         * Multi-choice fields never qualify, even when quick_access is set.
         */
        public final boolean canLightLayout() {
            return quick_access && type != TYPE_MULTI_CHOICE;
        }

        /**
         * Also resets defaultAnswerValue to a placeholder for the type: "" for text, 0 for number,
         * Integer.MIN_VALUE for both choice types. Any other type leaves the old value.
         */
        public void setType(final int type) {
            this.type = type;

            switch (type) {
                case TYPE_TEXT:
                    defaultAnswerValue = "";
                    break;

                case TYPE_NUMBER:
                    defaultAnswerValue = 0;
                    break;

                case TYPE_SINGLE_CHOICE:
                case TYPE_MULTI_CHOICE:
                    defaultAnswerValue = Integer.MIN_VALUE;
                    break;
            }
        }

        /**
         * A mandatory field shows a marker, so "Color" becomes "Color *".
         */
        public final String getName() {
            if (mandatory) {
                return name + " *";
            }

            return name;
        }
    }

    /**
     * Built by FieldDeserializer for single- and multi-choice types; values holds the id/value
     * options.
     */
    public static class ChoiceField extends TextField {
        public ChoiceFieldValue[] values;

        public static final class ChoiceFieldValue {
            public int id;
            public String value;
        }
    }

    public static final class JSONFactory {
        /**
         * Uses a plain Gson with no custom adapters.
         */
        public static String toJSON(final FieldsTemplate poll) {
            final Gson gson = new Gson();
            return gson.toJson(poll);
        }

        /**
         * Registering the adapter for TextField makes every element of the fields array go through
         * FieldDeserializer. The conversion pass must then run once, because it expects raw
         * JsonElement parent values and result.fields to be non-null.
         */
        public static <T extends FieldsTemplate> T fromJSON(final String json, final Class<T> template_cls) {
            final GsonBuilder g_builder = new GsonBuilder();
            g_builder.registerTypeAdapter(TextField.class, new FieldDeserializer());
            final Gson gson = g_builder.create();
            final T result = gson.fromJson(json, template_cls);

            updateVisibilityConditionalParentValueType(result);

            return result;
        }

        // Converts the raw JSON parent value to an Integer for choice parents, otherwise to a String
        private static void updateVisibilityConditionalParentValueType(final FieldsTemplate result) {
            // Indexes fields by id for parent lookup; since the loop runs from the end, the
            // lowest-index field wins on duplicate ids.
            final SparseArray<TextField> fieldSet = new SparseArray<>();

            for (int i = result.fields.length - 1; i >= 0; --i) {
                final TextField field = result.fields[i];
                fieldSet.put(field.id, field);
            }

            for (int i = result.fields.length - 1; i >= 0; --i) {
                final TextField field = result.fields[i];
                if (field.visibilityConditionalParentValue != null) {
                    final TextField parent = fieldSet.get(field.visibilityConditionalParentId);
                    // The value is still the raw JsonElement stored by FieldDeserializer, so
                    // running this pass a second time would throw ClassCastException on the
                    // already converted String or Integer.
                    final JsonElement jsonElement = (JsonElement) field.visibilityConditionalParentValue;

                    if (parent == null) {
                        field.visibilityConditionalParentValue = jsonElement.getAsString();
                    } else {
                        switch (parent.type) {
                            case TYPE_SINGLE_CHOICE:
                            case TYPE_MULTI_CHOICE:
                                // A choice parent turns JSON 5 into Integer 5, while a text or
                                // number parent, or a missing one, turns it into "5".
                                field.visibilityConditionalParentValue = jsonElement.getAsInt();
                                break;

                            default:
                                field.visibilityConditionalParentValue = jsonElement.getAsString();
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Builds fields by hand: type, id, name and mandatory are required, and a missing one
         * throws NullPointerException on get(). Optional keys keep the Java defaults when absent.
         */
        private static final class FieldDeserializer implements JsonDeserializer<TextField> {
            @Override
            public final TextField deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
                final JsonObject jsonObject = json.getAsJsonObject();
                final int type = jsonObject.get("type").getAsInt();

                final TextField textField;
                if (type != TYPE_SINGLE_CHOICE && type != TYPE_MULTI_CHOICE) {
                    textField = new TextField();
                } else {
                    final ChoiceField choiceField = new ChoiceField();
                    choiceField.values = context.deserialize(jsonObject.get("values"), ChoiceField.ChoiceFieldValue[].class);
                    textField = choiceField;
                }

                textField.id = jsonObject.get("id").getAsInt();
                // Calling setType before reading defaultAnswerValue lets a JSON default overwrite
                // the placeholder that setType installs.
                textField.setType(type);
                textField.name = jsonObject.get("name").getAsString();
                textField.mandatory = jsonObject.get("mandatory").getAsBoolean();

                final JsonElement quick_access = jsonObject.get("quick_access");

                if (quick_access != null) {
                    textField.quick_access = quick_access.getAsBoolean();
                }

                final JsonElement hasDefaultAnswer = jsonObject.get("hasDefaultAnswer");

                if (hasDefaultAnswer != null) {
                    textField.hasDefaultAnswer = hasDefaultAnswer.getAsBoolean();
                }

                final JsonElement defaultAnswerValue = jsonObject.get("defaultAnswerValue");

                if (defaultAnswerValue != null) {
                    // hasDefaultAnswer is read above so this check sees it. Without it, any JSON
                    // default is kept as a string, for example 3 becomes "3".
                    if (!textField.hasDefaultAnswer) {
                        textField.defaultAnswerValue = defaultAnswerValue.getAsString();
                    } else {
                        switch (type) {
                            case TYPE_SINGLE_CHOICE:
                            case TYPE_MULTI_CHOICE:
                                textField.defaultAnswerValue = defaultAnswerValue.getAsInt();
                                break;

                            default:
                                textField.defaultAnswerValue = defaultAnswerValue.getAsString();
                                break;
                        }
                    }
                }

                final JsonElement visibility = jsonObject.get("visibility");

                if (visibility != null) {
                    textField.visibility = visibility.getAsInt();
                }

                final JsonElement visibilityConditionalParentId = jsonObject.get("visibilityConditionalParentId");

                if (visibilityConditionalParentId != null) {
                    textField.visibilityConditionalParentId = visibilityConditionalParentId.getAsInt();
                }

                final JsonElement visibilityConditionalParentValue = jsonObject.get("visibilityConditionalParentValue");

                if (visibilityConditionalParentValue != null) {
                    // Stays a JsonElement until fromJSON's second pass, because the parent's type
                    // is unknown while this single field is being built.
                    textField.visibilityConditionalParentValue = visibilityConditionalParentValue;
                }

                return textField;
            }
        }
    }
}
