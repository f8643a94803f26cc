/*
 * A searchable list row for a past visit, matched by its store name through getName rather than by
 * any visit field.
 */
package com.ralreren.models.struct;

import com.ralreren.utilities.helpers.SearchableFragmentHelper;

public final class VisitHistory implements SearchableFragmentHelper.ISearchableFragment.Item {

    public int id;
    public int store_id;
    public String store_name;
    public long end_timestamp;

    @Override
    public final String getName() {
        return store_name;
    }
}
