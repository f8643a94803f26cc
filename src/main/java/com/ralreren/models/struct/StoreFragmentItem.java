/*
 * A list row for a store that a searchable fragment filters by name. last_visit_id stays
 * Integer.MIN_VALUE until a visit id is set.
 */
package com.ralreren.models.struct;

import com.ralreren.utilities.helpers.SearchableFragmentHelper;

public final class StoreFragmentItem implements SearchableFragmentHelper.ISearchableFragment.Item {

    public int id;
    public long last_active_timestamp;
    public String name;
    public int last_visit_id = Integer.MIN_VALUE;
    public double lat;
    public double lng;

    @Override
    public final String getName() {
        return name;
    }
}
