/*
 * Stand-in for the unserved library MultiSpinnerFilter (com.androidbuts.multispinnerfilter):
 * KeyPairBoolData, one choice of a MultiSpinnerSearch: an id, the name shown for it, and whether
 * it is selected.
 */
package com.androidbuts.multispinnerfilter;

public class KeyPairBoolData {

    private long id;
    String name;
    private boolean selected;

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }
}
