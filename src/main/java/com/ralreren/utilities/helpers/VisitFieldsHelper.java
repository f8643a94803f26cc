/*
 * Passes the controller, poll, poll data and editable flag to PollHelper, then keeps the
 * superclass's template, cast to Poll, in a public field.
 */
package com.ralreren.utilities.helpers;

import com.ralreren.Controller;
import com.ralreren.models.Poll;
import com.ralreren.utilities.helpers.abstracts.PollHelper;

import java.util.HashMap;

public final class VisitFieldsHelper extends PollHelper
{
    public Poll poll;

    public VisitFieldsHelper(final Controller controller, final Poll poll, final HashMap<Integer, Object> poll_data, final boolean editable)
    {
        super(controller, poll, poll_data, editable);
        this.poll = (Poll) template;
    }
}
