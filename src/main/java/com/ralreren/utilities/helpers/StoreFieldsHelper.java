package com.ralreren.utilities.helpers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralreren.Controller;
import com.ralreren.models.StoreInfo;
import com.ralreren.utilities.helpers.abstracts.PollHelper;

import java.util.HashMap;

/**
 * Poll helper for the store info fields.
 */
public final class StoreFieldsHelper extends PollHelper
{
    /**
     * @param controller the controller
     * @param poll_array the poll data, keyed by field id
     */
    public StoreFieldsHelper( @NonNull final Controller controller, @Nullable final HashMap<Integer, Object> poll_array )
    {
        // Binds the poll to StoreInfo.instance(controller). poll_array may be null.
        super(controller, StoreInfo.instance(controller), poll_array, true);
    }
}
