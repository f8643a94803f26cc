/*
 * Converts a poll received from the server into a Poll with a bit mask of types and an array of
 * question fields. toPoll walks the types and questions from the end back to the start, writing
 * each result into the same index, so the output keeps the input order. Question types 1 and 2
 * become text fields. Types 3 and 4 become choice fields, which also receive their id and value
 * choices.
 */
package com.ralreren.models.transfer;

import com.ralreren.models.Poll;
import com.ralreren.models.abstracts.FieldsTemplate;

public final class PollTransfer {

    /**
     * The wire shape of one question. The constructor sets defaults for quick access, the default
     * answer and the visibility condition, using Integer.MIN_VALUE as the no-parent marker.
     */
    private static final class FieldTransfer {

        private static final class FieldsValueTransfer {

            private int id;
            private String value;
        }

        public FieldTransfer() {
            q_access = 0;
            has_default_answer = 0;
            default_answer = "";
            visibility = 1;
            visibility_condition_question_id = Integer.MIN_VALUE;
            visibility_condition_question_value = "";
        }

        private int type;
        private int id;
        private String label;
        private int required;
        private FieldsValueTransfer[] choices;
        private int q_access;                                              //0: not quick access, 1: quick access
        private int has_default_answer;                            // 0: no default, 1: has default
        /**
         * Typed as Object, so the default answer can be any value the data carries, and it is
         * passed on unchanged.
         */
        private Object default_answer;
        private int visibility;
        private int visibility_condition_question_id;              // The ID of the question type parent.
        private Object visibility_condition_question_value;        // The Value of which the parent question will effect current Question.
    }

    public int id;
    public String name;
    public int active;
    public int[] types;
    public FieldTransfer[] ques;

    public int[] mids;

    public final Poll toPoll() {
        Poll p = new Poll();

        p.server_poll_id = this.id;
        p.name = this.name;
        p.active = this.active == 1 ? 1 : 0;

        p.manufacturer_ids = this.mids;

        // Types 1, 2 and 3 set bits 1, 2 and 4, so types {1, 3} set bits 1 and 4 (together 5).
        // Unknown types add nothing, and duplicates leave the mask unchanged.
        for (int i = this.types.length; i > 0; --i) {
            switch (this.types[i-1]) {
                case 1:
                    p.type |= 1;
                    break;
                case 2:
                    p.type |= 2;
                    break;
                case 3:
                    p.type |= 4;
                    break;
            }
        }

        // Fields
        p.fields = new FieldsTemplate.TextField[this.ques.length];
        for (int i = p.fields.length; i > 0; --i) {

            FieldTransfer qs = ques[i - 1];

            // Each question type must be 1 to 4, because only those cases create the field that
            // the lines below write into.
            switch (qs.type) {
                case 1:
                    p.fields[i-1] = new FieldsTemplate.TextField();
                    p.fields[i-1].type = 1;
                    break;
                case 2:
                    p.fields[i-1] = new FieldsTemplate.TextField();
                    p.fields[i-1].type = 2;
                    break;
                case 3:
                    p.fields[i-1] = new FieldsTemplate.ChoiceField();
                    p.fields[i-1].type = 3;
                    break;
                case 4:
                    p.fields[i-1] = new FieldsTemplate.ChoiceField();
                    p.fields[i-1].type = 4;
                    break;
            }

            p.fields[i-1].id = qs.id;
            p.fields[i-1].mandatory = qs.required == 1;
            p.fields[i-1].quick_access = qs.q_access == 1;
            p.fields[i-1].name = qs.label;
            p.fields[i-1].hasDefaultAnswer = qs.has_default_answer == 1;
            p.fields[i-1].defaultAnswerValue = qs.default_answer;

            // Only visibility 1 or 2 is copied. Any other value leaves the field's visibility as
            // it was constructed.
            switch (qs.visibility) {
                case 1:
                    p.fields[i-1].visibility = 1;
                    break;
                case 2:
                    p.fields[i-1].visibility = 2;
                    break;
            }
            // The parent question id and the trigger value are copied exactly as received.
            p.fields[i-1].visibilityConditionalParentId = qs.visibility_condition_question_id;
            p.fields[i-1].visibilityConditionalParentValue = qs.visibility_condition_question_value;

            // Choice questions need a non-null choices array. Its length sizes values, and the
            // same backward walk copies each choice into its own index.
            if (p.fields[i-1] instanceof FieldsTemplate.ChoiceField) {
                FieldsTemplate.ChoiceField cF = (FieldsTemplate.ChoiceField)p.fields[i-1];

                cF.values = new FieldsTemplate.ChoiceField.ChoiceFieldValue[qs.choices.length];
                for (int j = qs.choices.length; j > 0; --j) {
                    FieldTransfer.FieldsValueTransfer fvt = qs.choices[j-1];

                    cF.values[j-1] = new FieldsTemplate.ChoiceField.ChoiceFieldValue();
                    cF.values[j-1].id = fvt.id;
                    cF.values[j-1].value = fvt.value;
                }
            }
        }

        return p;
    }
}
