package com.ralreren.utilities.helpers;

import androidx.annotation.NonNull;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class SearchableFragmentHelper {

    public interface ISearchableFragment {
        interface Item {
            String getName();
        }

        Item[] getSearchItems();
        void       setSearchTerm(final String term);
    }

    public  String search_term;
    public  ISearchableFragment.Item[] items;
    /**
     * Element type used for the array that filterData returns. It must be Item or a type
     * implementing it, or the cast in filterData fails.
     */
    private final Class clazz;

    public SearchableFragmentHelper(final String   term,
                                    final Class<?> clazz) {
        this.search_term              = term;
        this.items                    = null;
        this.clazz                 = clazz;
    }

    /**
     * Returns true only when items are loaded and the term changes. A null new term always counts
     * as a change.
     */
    public final boolean setSearchTerm( final String new_term )
    {
        if (items == null) {
            return false;
        } else if (new_term != null && new_term.equals(search_term)) {
            return false;
        } else {
            search_term = new_term;
            return true;
        }
    }

    /**
     * Returns the items which matched the most tokens of the search term.
     *
     * The search is performed by comparing the tokenized search term against the item names
     *
     * @return An array of best matching items, or all items if search term was null
     */
    public ISearchableFragment.Item[] filterData() {
        String search_term = this.search_term;

        if (search_term == null) {
            return items;
        }

        // items must be non-null once a search term is set.
        int[] ranks = new int[items.length];
        int i, top_rank;

        String tokens[] = prepareSearchTerms(search_term);
        List<ISearchableFragment.Item> matches = new LinkedList<>();

        /* Ranks is parallel to the array of items */
        Arrays.fill(ranks, 0);
        // An item's rank is the number of tokens found in its lowercased name. For "red box", "Red
        // Box Large" ranks 2 and "Box" ranks 1, so only the first is kept. If nothing matches,
        // top_rank stays 0 and every item is returned.
        for (top_rank = i=0; i<items.length; i++) {
            String name = items[i].getName().toLowerCase();

            for (int t=tokens.length-1; t>=0; t--) {
                if (name.indexOf(tokens[t]) != -1) {
                    if (++ranks[i] > top_rank) {
                        top_rank = ranks[i];
                    }
                }
            }
        }

        /* Filter by top match */
        for (i=0; i<items.length; i++) {
            if (ranks[i] == top_rank) {
                matches.add(items[i]);
            }
        }

        /* Convert list to an array of items */
        ISearchableFragment.Item[] result = (ISearchableFragment.Item[]) Array.newInstance(clazz, matches.size());
        int j = 0;

        for (ISearchableFragment.Item e: matches) {
            result[j++] = e;
        }

        return result;
    }

    /**
     * Return the first item matching the search constrains
     *
     * @return The first matching item or null if nothing matches the search
     */
    public ISearchableFragment.Item filterDataFirstMatch() {

        // items must be non-null here as well.
        if (search_term == null) {
            return items.length > 0? items[0] : null;
        }

        String[] tokens = prepareSearchTerms(search_term);
        ISearchableFragment.Item result = null;

        for (int i=0; i<items.length; i++) {
            // A case-sensitive exact match on the whole term wins at once. Otherwise the first
            // item containing any token is returned.
            if (items[i].getName().equals(search_term)) {
                return items[i];
            }

            String name = items[i].getName().toLowerCase();

            for (int t=tokens.length-1; t>=0; t--) {
                // The null check keeps the earliest partial match while the loop goes on looking
                // for an exact one.
                if (result == null && name.indexOf(tokens[t]) != -1) {
                    /* Set the result but continue on searching for a perfect match */
                    result = items[i];
                    break;
                }
            }
        }

        return result;
    }

    public static String[] prepareSearchTerms( @NonNull String search_term )
    {
        // Splits on single spaces. Consecutive spaces give empty tokens, which are found in every
        // name and add 1 to every rank.
        String[] tokens = search_term.split(" ");

        for (int i=tokens.length-1; i>=0; i--) {
            tokens[i] = tokens[i].trim().toLowerCase();
        }

        return tokens;
    }
}
