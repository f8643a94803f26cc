/*
 * Checks that a TextInputLayout's field is not empty. For an empty field it scrolls the root
 * scroll view to the field, shows an error and tints the field red. It also attaches a watcher
 * that removes both marks when the user starts typing. The constructor keeps the root only if it
 * is a ScrollView or a NestedScrollView.
 */
package com.ralreren.utilities.helpers;

import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.textfield.TextInputLayout;
import com.ralreren.R;
import com.ralreren.utilities.SC;

/**
 * Use this class to validate the entry of one or more possibly mandatory fields in any activity.
 */
public final class ValidateEditTextHelper {

    /**
     * At most one of these is set. When both are null there is no scroll target.
     */
    private ScrollView scroll_view_root = null;
    private NestedScrollView nested_scroll_view_root = null;

    /**
     * Initialize this helper with the @param root view which is the parent of TextInputEditText
     * objects.
     * The root view also serves as a target for scrolling to the first invalid field
     */
    public ValidateEditTextHelper(@Nullable final View root_) {
        if (root_ instanceof ScrollView) {
            scroll_view_root = (ScrollView) root_;
        } else if (root_ instanceof NestedScrollView) {
            nested_scroll_view_root = (NestedScrollView) root_;
        }
    }

    public boolean validateEditText(final TextInputLayout text_input_layout) {

        final EditText edit_text = text_input_layout.getEditText();

        // Any text at all counts as valid, including whitespace only.
        if (text_input_layout.getEditText().getText().length() != 0) {
            return true;
        }

        // The tag marks that this helper has already attached its watcher, so validating the same
        // field again does not stack watchers.
        if (edit_text.getTag() != this) {
            edit_text.addTextChangedListener(new TextWatcher() {
                public final void afterTextChanged(final Editable editable) {
                }

                public final void beforeTextChanged(final CharSequence charSequence, final int start, final int count, final int after) {
                    // Acts only when the text before the edit is empty, that is, on the first
                    // input into an empty field, and then clears the error and the red tint.
                    if (charSequence.length() != 0)
                        return;

                    text_input_layout.setErrorEnabled(false);
                    edit_text.getBackground().setColorFilter(null);
                }

                public final void onTextChanged(final CharSequence charSequence, final int start, final int before, final int count) {
                }
            });

            edit_text.setTag(this);
        }

        // With no scroll root, the field is neither scrolled to nor marked, and the method still
        // returns false.
        View target = getTarget();

        if (target != null) {
            // Adds the top of each ancestor up to the scroll root to get the field's offset inside
            // it. For example, a layout at top 40 inside a container at top 100 gives 140. The
            // root must be an ancestor of the layout.
            int scroll_to = text_input_layout.getTop();
            ViewGroup parent;

            for (parent=(ViewGroup) text_input_layout.getParent(); parent != target; parent=(ViewGroup) parent.getParent())
                scroll_to += parent.getTop();

            if (scroll_view_root != null) {
                scroll_view_root.smoothScrollTo(0, scroll_to);
            } else {
                nested_scroll_view_root.smoothScrollTo(0, scroll_to);
            }

            text_input_layout.setError(SC.res.getString(R.string.mandatory_field));
            edit_text.getBackground().setColorFilter(SC.Color.RED, PorterDuff.Mode.SRC_ATOP);
        }

        return false;
    }

    private View getTarget() {
        return scroll_view_root != null ? scroll_view_root : nested_scroll_view_root;
    }
}
