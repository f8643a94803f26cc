/*
 * Builds a StoreInfo form from an array of server field descriptions, one field per entry at the
 * same index. Types 1 and 2 become text fields, and types 3 and 4 become choice fields carrying
 * their id and value choices. Only the id, label and required flag are copied for each field.
 */
package com.ralreren.models.transfer;

import com.ralreren.models.StoreInfo;
import com.ralreren.models.abstracts.FieldsTemplate;

public final class StoreInfoTransfer {

    private static final class FieldsValueTransfer {

        private int id;
        private String value;
    }

    private int id;
    private String label;
    private int type;
    private int required;
    private FieldsValueTransfer[] choices;

    public static StoreInfo toStoreInfo(StoreInfoTransfer[] fields) {

        StoreInfo si = new StoreInfo();
        si.fields = new FieldsTemplate.TextField[fields.length];

        // Walks from the last entry to the first and writes each result at i-1, so the order
        // matches the input. An empty array yields an empty fields array.
        for (int i = si.fields.length; i > 0; --i) {

            StoreInfoTransfer qs = fields[i - 1];

            // type must be 1 to 4, because only those cases create the field written below.
            switch (qs.type) {
                case 1:
                    si.fields[i-1] = new FieldsTemplate.TextField();
                    si.fields[i-1].type = 1;
                    break;
                case 2:
                    si.fields[i-1] = new FieldsTemplate.TextField();
                    si.fields[i-1].type = 2;
                    break;
                case 3:
                    si.fields[i-1] = new FieldsTemplate.ChoiceField();
                    si.fields[i-1].type = 3;
                    break;
                case 4:
                    si.fields[i-1] = new FieldsTemplate.ChoiceField();
                    si.fields[i-1].type = 4;
                    break;
            }

            si.fields[i-1].id = qs.id;
            si.fields[i-1].mandatory = qs.required == 1;
            si.fields[i-1].name = qs.label;

            if (si.fields[i-1] instanceof FieldsTemplate.ChoiceField) {
                FieldsTemplate.ChoiceField cF = (FieldsTemplate.ChoiceField)si.fields[i-1];

                // choices must be non-null for types 3 and 4. The values array matches its length
                // and order.
                cF.values = new FieldsTemplate.ChoiceField.ChoiceFieldValue[qs.choices.length];
                for (int j = qs.choices.length; j > 0; --j) {
                    FieldsValueTransfer fvt = qs.choices[j-1];

                    cF.values[j-1] = new FieldsTemplate.ChoiceField.ChoiceFieldValue();
                    cF.values[j-1].id = fvt.id;
                    cF.values[j-1].value = fvt.value;
                }
            }
        }

        return si;
    }
}
