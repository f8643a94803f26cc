/*
 * A plain pairing of a store id with a name, with no behaviour.
 */
package com.ralreren.models.struct;

public class StoreJobTemplateItem {

    public int store_id;
    public String name;
}
