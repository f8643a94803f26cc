/*
 * Builds input views for the fields of a poll template and keeps a map of answers, keyed by field
 * id, in step with what the user enters. The constructor indexes the template and drops answers
 * whose field or value type does not fit. createLayoutComplete or createLayoutLight must then
 * build the views, either as a stacked list inside a NestedScrollView or as a two-column
 * ConstraintLayout. Each edit writes into poll_data and runs onChange, which re-evaluates fields
 * whose visibility depends on the edited one and reports validity and emptiness to the registered
 * OnChangeListener. changePollData and validateFields() use the built views, so they need a layout
 * first.
 */
package com.ralreren.utilities.helpers.abstracts;

import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.textfield.TextInputLayout;
import com.ralreren.Controller;
import com.ralreren.R;
import com.ralreren.adapters.helpers.PollSpinnerArrayAdapter;
import com.ralreren.models.abstracts.FieldsTemplate;
import com.ralreren.models.abstracts.FieldsTemplate.ChoiceField;
import com.ralreren.models.abstracts.FieldsTemplate.TextField;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.listeners.HideKeyboardListener;
import com.ralreren.utilities.listeners.HideKeyboardOnTouchListener;
import com.ralreren.utilities.listeners.InterruptNestedScrollTouchListener;

import java.util.HashMap;
import java.util.LinkedList;

/* Field types: 1, 2 - text fields; 3 - single choice; 4 - multi choice */
public abstract class PollHelper {
    /**
     * Container the field views are added to: the fields_cnt child of the scroll view in the
     * complete layout, or the ConstraintLayout itself in the light layout.
     */
    private ViewGroup fields_cnt;

    /**
     * Indexed by template position; entries stay null for fields that the current layout type
     * skips.
     */
    private ViewHelper[] view_helpers;
    private Controller controller;

    /**
     * When false, every input is disabled and no change listeners are attached, so poll_data is
     * only read.
     */
    private boolean editable;
    public FieldsTemplate template;
    /**
     * Answers by field id: a String for text and number fields, an Integer value id for single
     * choice, and a LinkedList of value ids for multi choice. Empty answers are removed rather
     * than stored.
     */
    public HashMap<Integer, Object> poll_data;

    /**
     * Holds only fields that have a built view, so a lookup for a skipped field returns null.
     */
    public SparseArray<ViewHelper> fieldsToViewHelpersMap;
    /**
     * Field id to template field, used to resolve the parent of a conditionally visible field.
     */
    public SparseArray<FieldsTemplate.TextField> fieldsMap;
    /**
     * Parent field id to the fields whose visibility depends on that parent's answer.
     */
    public SparseArray<LinkedList<FieldsTemplate.TextField>> conditionalParentToFieldsMap;
    /* Listeners */
    private OnChangeListener on_valid_state_change_listener;
    /**
     * Null when not editable; it is set on spinners so touching one hides the keyboard.
     */
    private HideKeyboardOnTouchListener hide_keyboard_on_touch_listener;
    /**
     * Set only for an editable complete layout and handed to every text input.
     */
    private InterruptNestedScrollTouchListener scroll_touch_listener;

    public static final int LAYOUT_TYPE_COMPLETE = 1;
    public static final int LAYOUT_TYPE_LIGHT = 2;
    /**
     * Stays 0 until a layout is created; skipField treats 0 like the light type, so fields that
     * cannot go in the light layout are ignored until then.
     */
    private int layout_type;

    /**
     * Indexing runs before data validation, and no views are built here.
     */
    public PollHelper(   Controller controller, FieldsTemplate template,
                         HashMap<Integer, Object> poll_data,
                         boolean editable) {


        this.controller = controller;
        this.template = template;
        this.poll_data = poll_data;
        this.editable = editable;
        // A null touch listener is passed on as is, which leaves spinners without one.
        hide_keyboard_on_touch_listener = (editable) ? new HideKeyboardOnTouchListener() : null;

        on_valid_state_change_listener = null;

        fieldsToViewHelpersMap = new SparseArray<>();
        fieldsMap = new SparseArray<>();
        conditionalParentToFieldsMap = new SparseArray<>();

        // Must run before validateTemplateWithData, which reads template.fields directly, and
        // before any visibility check, which reads fieldsMap.
        invalidateFieldsMap();
        validateTemplateWithData();
    }

    /**
     * Keeps a poll_data entry only when its id belongs to a template field and its value has the
     * class that field type expects: String for text and number, Integer for single choice,
     * LinkedList for multi choice. For example {5: "x"} is removed when field 5 is single choice,
     * and an id absent from the template is removed whatever its value.
     */
    private void validateTemplateWithData() {
        SparseIntArray map_fields_in_data_and_template = new SparseIntArray();
        LinkedList<Integer> invalid_data_field_ids = new LinkedList<>();
        // The SparseIntArray maps each accepted id to itself and is used only as a set.
        for (int field_id_ind = 0; field_id_ind < template.fields.length; field_id_ind++)
            if (poll_data.get(template.fields[field_id_ind].id) != null)
                switch (template.fields[field_id_ind].type) {
                    case FieldsTemplate.TYPE_TEXT:
                    case FieldsTemplate.TYPE_NUMBER: {
                        if (poll_data.get(template.fields[field_id_ind].id) instanceof String) {
                            map_fields_in_data_and_template.put(template.fields[field_id_ind].id, template.fields[field_id_ind].id);
                        }
                        break;
                    }
                    case FieldsTemplate.TYPE_SINGLE_CHOICE:
                        if (poll_data.get(template.fields[field_id_ind].id) instanceof Integer)
                            map_fields_in_data_and_template.put(template.fields[field_id_ind].id, template.fields[field_id_ind].id);
                        break;
                    case FieldsTemplate.TYPE_MULTI_CHOICE:
                        if (poll_data.get(template.fields[field_id_ind].id) instanceof LinkedList)
                            map_fields_in_data_and_template.put(template.fields[field_id_ind].id, template.fields[field_id_ind].id);
                        break;
                }
        // Integer.MIN_VALUE is the "not found" default, so an id missing from the set gets that
        // value back.
        for (int field_id : poll_data.keySet())
            if (map_fields_in_data_and_template.get(field_id, Integer.MIN_VALUE) == Integer.MIN_VALUE)
                invalid_data_field_ids.add(field_id);
        // Ids are collected first and removed in a second loop, since removing from the HashMap
        // while iterating its keySet would throw ConcurrentModificationException.
        for (int invalid_data_field_id : invalid_data_field_ids)
            poll_data.remove(invalid_data_field_id);
    }

    /**
     * The container is looked up by R.id.fields_cnt inside the given scroll view, so that layout
     * must contain such a ViewGroup.
     */
    public final void createLayoutComplete(NestedScrollView nested_scroll_view) {
        layout_type = LAYOUT_TYPE_COMPLETE;
        // In an editable form each text input gets a touch listener bound to this scroll view.
        scroll_touch_listener = (editable) ? new InterruptNestedScrollTouchListener(nested_scroll_view) : null;

        this.fields_cnt = nested_scroll_view.findViewById(R.id.fields_cnt);

        invalidateLayout();
    }
    /**
     * The ConstraintLayout itself becomes the container, and its children are later placed in two
     * columns.
     */
    public final void createLayoutLight(ConstraintLayout constraint_layout) {
        layout_type = LAYOUT_TYPE_LIGHT;
        scroll_touch_listener = null;

        this.fields_cnt = constraint_layout;

        invalidateLayout();
    }

    /**
     * Rebuilds every view from scratch: the helper array, the id map and the container's children
     * are all replaced, so any earlier view references go stale.
     */
    private void invalidateLayout() {
        // One listener instance serves every spinner; it finds its field through the spinner's
        // tag.
        SingleChoiceViewListener single_choice_listener = new SingleChoiceViewListener();

        view_helpers = new ViewHelper[template.fields.length];
        fieldsToViewHelpersMap.clear();
        // Removing the old children first keeps child indexes equal to the order of non-skipped
        // fields, which validateFields relies on.
        fields_cnt.removeAllViews();
        TextField field;
        for (int field_ind = 0; field_ind < template.fields.length; field_ind++) {
            field = template.fields[field_ind];

            // Choice fields are cast to ChoiceField by type; any other type, including number,
            // gets a text view.
            if (!skipField(field)) {
                view_helpers[field_ind] = (field.type == FieldsTemplate.TYPE_SINGLE_CHOICE ? makeSingleChoiceView((ChoiceField) field, single_choice_listener) :
                        field.type == FieldsTemplate.TYPE_MULTI_CHOICE ? makeMultiChoiceView((ChoiceField) field) : makeTextView(field, scroll_touch_listener));
                fieldsToViewHelpersMap.put(field.id, view_helpers[field_ind]);
                // Called with is_create_layout true, so a field hidden at build time keeps its
                // stored answer.
                invalidateFieldVisibility(field, true);

                fields_cnt.addView(view_helpers[field_ind].getView());
            }
        }
        // Constraints need every child already added, because each view is tied to its neighbours
        // by index.
        if (layout_type == LAYOUT_TYPE_LIGHT)
            invalidateConstraints();
    }

    /**
     * is_create_layout separates the initial build, which only sets visibility, from a user
     * change, which also clears the hidden field's answer.
     */
    private void invalidateFieldVisibility(TextField field, boolean is_create_layout) {
        if (field.visibility != FieldsTemplate.VISIBILITY_CONDITIONAL)
            return;

        // A null helper means the field has no view in this layout type, so there is nothing to
        // show or hide.
        ViewHelper view_helper = fieldsToViewHelpersMap.get(field.id);
        if (view_helper == null)
            return;
        View view = view_helper.getView();

        // The answer is removed before the view is reset, so resetting reads no stored value and
        // the view shows empty.
        if (isFieldConditionallyVisible(field, fieldsMap, poll_data))
            view.setVisibility(View.VISIBLE);
        else {
            view.setVisibility(View.GONE);
            // Once a user change hides a field, its answer is dropped and its view reset, so a
            // stale value cannot count toward validation or emptiness. The fields that hang on it
            // follow, as a choice view is reset without its listener.
            if (!is_create_layout) {
                poll_data.remove(field.id);
                invalidateViewValue(field, view_helper);
                onChange(field.id);
            }
        }
    }

    /**
     * Lays out the light layout's field views in two columns
     */
    private void invalidateConstraints() {
        // Children are paired by index: even ones sit on the left, odd ones on the right, with an
        // 8dp gap between them. With five children, 0 and 1 form the first row, 2 and 3 the
        // second, and 4 stands alone and stretches to the right edge. Every connection uses view
        // ids, which the light text and spinner helpers generate.
        ConstraintLayout constraint_layout = (ConstraintLayout) fields_cnt;
        ConstraintSet constraint_set = new ConstraintSet();
        constraint_set.clone(constraint_layout);

        // Each view's constraints are set from indexes alone, so walking from last to first gives
        // the same result as the other way.
        for (int view_ind = constraint_layout.getChildCount() - 1; view_ind >= 0; view_ind--) {
            View view = constraint_layout.getChildAt(view_ind);

            // An even index is a left cell; its right edge goes to the next child, or to the
            // parent when it is the last child.
            if ((view_ind & 1) == 0) {
                constraint_set.connect(view.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
                if (view_ind + 1 < constraint_layout.getChildCount())
                    constraint_set.connect(view.getId(), ConstraintSet.RIGHT, constraint_layout.getChildAt(view_ind + 1).getId(), ConstraintSet.LEFT, SC.DP.DP_8);
                else
                    constraint_set.connect(view.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
            } else {
                constraint_set.connect(view.getId(), ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
                constraint_set.connect(view.getId(), ConstraintSet.LEFT, constraint_layout.getChildAt(view_ind - 1).getId(), ConstraintSet.RIGHT, SC.DP.DP_8);
            }

            // The first two children hang from the parent's top; each later child hangs below the
            // child two places earlier, which is the cell above it in the same column.
            if (view_ind < 2)
                constraint_set.connect(view.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            else
                constraint_set.connect(view.getId(), ConstraintSet.TOP, constraint_layout.getChildAt(view_ind - 2).getId(), ConstraintSet.BOTTOM);
        }
        constraint_set.applyTo(constraint_layout);
    }

    /**
     * Relies on view_helpers from an earlier layout build; values are pushed into the current
     * views first, then changeTemplateAndPollData reindexes and rebuilds the layout from the same
     * template.
     */
    public final void changePollData(HashMap<Integer, Object> poll_data) {
        this.poll_data = poll_data;
        validateTemplateWithData();
        // Setting an EditText's text fires its TextViewListener, which writes that text back into
        // poll_data and calls onChange.
        for (int field_ind = 0; field_ind < template.fields.length; field_ind++)
            if (!skipField(template.fields[field_ind]))
                invalidateViewValue(template.fields[field_ind], view_helpers[field_ind]);
        changeTemplateAndPollData(template, poll_data);
    }

    /**
     * Dispatches by field type; number fields share the text path.
     */
    private void invalidateViewValue(TextField field, ViewHelper view_helper) {
        switch (field.type) {
            case FieldsTemplate.TYPE_MULTI_CHOICE:
                setMultiChoiceViewValue((MultiChoiceViewHelper) view_helper, (ChoiceField) field);
                break;
            case FieldsTemplate.TYPE_SINGLE_CHOICE:
                setSingleChoiceViewValue((SingleChoiceViewHelper) view_helper, (ChoiceField) field);
                break;
            default:
                setTextViewValue((TextViewHelper) view_helper, field);
                break;
        }
    }

    /**
     * Template and Poll data changes
     */
    public final void changeTemplateAndPollData(FieldsTemplate template, HashMap<Integer, Object> poll_data) {
        this.template = template;
        this.poll_data = poll_data;

        invalidateFieldsMap();
        validateTemplateWithData();
        invalidateLayout();
    }


    /**
     * Walks the template from last to first, so when ids repeat, the earlier field is the one left
     * in fieldsMap, and each parent's list holds its dependents in reverse template order.
     */
    private void invalidateFieldsMap() {
        LinkedList<TextField> conditionally_visible_fields;

        fieldsMap.clear();
        conditionalParentToFieldsMap.clear();
        TextField field;
        for (int field_ind = template.fields.length - 1; field_ind >= 0; field_ind--) {
            field = template.fields[field_ind];
            fieldsMap.put(field.id, field);

            // Integer.MIN_VALUE marks a field with no visibility parent.
            if (field.visibilityConditionalParentId != Integer.MIN_VALUE) {
                conditionally_visible_fields = conditionalParentToFieldsMap.get(field.visibilityConditionalParentId);
                if (conditionally_visible_fields == null) {
                    conditionally_visible_fields = new LinkedList<>();
                    conditionalParentToFieldsMap.put(field.visibilityConditionalParentId, conditionally_visible_fields);
                }
                conditionally_visible_fields.add(field);
            }
        }
    }

    /**
     * Because empty answers are removed, not stored, an empty map means nothing was entered.
     */
    public final boolean isEmptyPollData() {
        return poll_data.size() == 0;
    }

    /**
     * Checks without marking errors or scrolling, since no container is passed.
     */
    public final boolean areAllFieldsValid() {
        return validateFields(layout_type, template, fieldsMap, poll_data, null);
    }

    /* Validates the fields and marks the first missing mandatory one */
    public final boolean validateFields() {
        return validateFields(layout_type, template, fieldsMap, poll_data, fields_cnt);
    }

    /**
     * Can be used without building any view; a field-id map is built from the template inside
     * validateFields.
     */
    public static boolean areAllFieldsValid(int layout_type, FieldsTemplate template, HashMap<Integer, Object> poll_data) {
        return validateFields(layout_type, template, null, poll_data, null);
    }

    /**
     * Returns false at the first mandatory field that has no answer and is currently visible;
     * hidden conditional fields and optional fields never fail. When a container is given, that
     * field's view is marked and, in the complete layout, scrolled to.
     */
    private static boolean validateFields(int layout_type, FieldsTemplate template, SparseArray<TextField> fieldsMap,
                                   HashMap<Integer, Object> poll_data, ViewGroup fields_cnt) {
        TextField field;
        View view;
        if (fieldsMap == null) { // Called via the static areAllFieldsValid
            fieldsMap = new SparseArray<>();
            for (int field_ind = 0; field_ind < template.fields.length; field_ind++) {
                field = template.fields[field_ind];
                fieldsMap.put(field.id, field);
            }
        }

        // view_ind counts only fields the layout type keeps, matching how invalidateLayout added
        // children. With fields A (skipped), B and C, B is child 0 and C is child 1.
        for (int field_ind = 0, view_ind = -1; field_ind < template.fields.length; field_ind++) {
            field = template.fields[field_ind];
            if (skipField(layout_type, field))
                continue;
            view_ind++;

            // A mandatory field whose parent condition is not met is not required, even if it has
            // no answer.
            if (field.mandatory && poll_data.get(field.id) == null && isFieldConditionallyVisible(field, fieldsMap, poll_data)) {
                // Marking depends on the view type: text layouts get an error message or red tint,
                // single choice likewise, and multi choice turns its hint red.
                if (fields_cnt != null) {
                    view = fields_cnt.getChildAt(view_ind);
                    switch (field.type) {
                        case FieldsTemplate.TYPE_TEXT:
                        case FieldsTemplate.TYPE_NUMBER:
                            TextViewHelperStatic.setErrorByView(view);
                            break;
                        case FieldsTemplate.TYPE_SINGLE_CHOICE:
                            SingleChoiceViewHelperStatic.setErrorByView(view);
                            break;
                        case FieldsTemplate.TYPE_MULTI_CHOICE:
                            ((AppCompatTextView) view.findViewById(R.id.hint)).setTextColor(SC.Color.RED);
                            break;
                    }
                    // Climbs parents from the container until a NestedScrollView is found and
                    // scrolls it to the field's top; reaching the root without one also returns
                    // false.
                    if (layout_type == LAYOUT_TYPE_COMPLETE) {
                        ViewParent root_dependent_view = fields_cnt;
                        while (true) {
                            root_dependent_view = root_dependent_view.getParent();
                            if (root_dependent_view == null)
                                return false;
                            else if (root_dependent_view instanceof NestedScrollView) {
                                ((NestedScrollView) root_dependent_view).smoothScrollTo(0, view.getTop());
                                break;
                            }

                        }
                    }
                }
                return false;
            }
        }
        return true;
    }

    private boolean skipField(TextField field) {
        return skipField(layout_type, field);
    }

    /**
     * In the complete layout nothing is skipped; in any other type, including before a layout
     * exists, fields that cannot go in the light layout are left out.
     */
    private static boolean skipField(int layout_type, TextField field) {
        return layout_type != LAYOUT_TYPE_COMPLETE && !field.canLightLayout();
    }

    /**
     * Listeners
     */
    public final void setOnChangeStateListener(OnChangeListener on_valid_state_change_listener) {
        this.on_valid_state_change_listener = on_valid_state_change_listener;
    }

    /**
     * Called after every user change, and after a dependent field is hidden by one.
     */
    public interface OnChangeListener {
        /**
         * @param is_poll_empty true if the poll data has no values
         */
        void onChange(boolean all_fields_valid, boolean is_poll_empty);
    }

    /**
     * Hiding a dependent field calls onChange for that field's id as well, so a chain of
     * conditions is resolved down its length before the listener hears of it.
     */
    private void onChange(int field_id) {
        LinkedList<TextField> conditional_fields = conditionalParentToFieldsMap.get(field_id);
        if (conditional_fields != null)
            for (TextField conditionally_visible_field : conditional_fields)
                invalidateFieldVisibility(conditionally_visible_field, false);
        if (on_valid_state_change_listener == null)
            return;

        // Validity is checked again in full on each change, with no error marking.
        on_valid_state_change_listener.onChange(areAllFieldsValid(), poll_data.size() == 0);
    }

    /* HELPERS */
    private static boolean isFieldConditionallyVisible(TextField field, SparseArray<TextField> fieldsMap, HashMap<Integer, Object> poll_data) {
        // A field without a visibility condition is always visible.
        if (field.visibility != FieldsTemplate.VISIBILITY_CONDITIONAL)
            return true;
        // The parent's answer must match the field's condition value in the way its type allows:
        // string equality for text and number, id equality for single choice, membership for multi
        // choice. For example a multi-choice parent holding [3, 7] with condition value 7 shows
        // the field.
        TextField parent_field = fieldsMap.get(field.visibilityConditionalParentId);
        Object parent_field_data = poll_data.get(field.visibilityConditionalParentId);
        // With no parent answer, or a parent type outside these four, the field counts as hidden.
        if (parent_field_data != null) {
            Object visibility_conditional_parent_value = field.visibilityConditionalParentValue;
            switch (parent_field.type) {
                case FieldsTemplate.TYPE_TEXT:
                case FieldsTemplate.TYPE_NUMBER:
                    return ((String) parent_field_data).equals((String) visibility_conditional_parent_value);
                case FieldsTemplate.TYPE_SINGLE_CHOICE:
                    return ((Integer) parent_field_data).equals((Integer) visibility_conditional_parent_value);
                case FieldsTemplate.TYPE_MULTI_CHOICE:
                    return ((LinkedList<Integer>) parent_field_data).contains((Integer) visibility_conditional_parent_value);
            }
        }
        return false;
    }

    /* Create Layout */
    private TextViewHelper makeTextView(TextField field, InterruptNestedScrollTouchListener scroll_touch_listener) {
        // The stored value is set before the text listener is added, so filling the field here
        // does not write back or notify.
        TextViewHelper text_view_helper = new TextViewHelper(layout_type, fields_cnt);
        text_view_helper.setHint(field.getName());
        setTextViewValue(text_view_helper, field);
        if (editable) {
            // Number fields accept decimal numbers; plain text in the complete layout may grow to
            // five lines.
            if (field.isNumber())
                text_view_helper.edit_text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            else if (layout_type == LAYOUT_TYPE_COMPLETE)
                text_view_helper.edit_text.setMaxLines(5);
            text_view_helper.edit_text.addTextChangedListener(new TextViewListener(text_view_helper, field.id));
            text_view_helper.edit_text.setOnTouchListener(scroll_touch_listener);
        } else
            text_view_helper.edit_text.setEnabled(false);
        return text_view_helper;
    }

    /* Set Value */
    private void setTextViewValue(TextViewHelper text_view_helper, TextField field) {
        // Absent answers show as an empty field rather than keeping the old text.
        String value = (String) poll_data.get(field.id);
        if (value != null)
            text_view_helper.edit_text.setText(value);
        else
            text_view_helper.edit_text.setText("");
    }

    //SINGLE_CHOICE
    private SingleChoiceViewHelper makeSingleChoiceView(ChoiceField field, SingleChoiceViewListener single_choice_listener) {
        // The light layout passes a gray color to the adapter, the complete layout passes 0.
        int empty_text_color = (layout_type == LAYOUT_TYPE_COMPLETE) ? 0 : SC.Color.GRAY_180;
        SingleChoiceViewHelper single_choice_view_helper = new SingleChoiceViewHelper(layout_type, fields_cnt);
        // The first entry is a placeholder, so spinner position p maps to field.values[p - 1].
        // With values Yes and No, data becomes [placeholder, Yes, No].
        String[] data = new String[field.values.length + 1];
        data[0] = single_choice_view_helper.getFirstValue(field);

        for (int data_ind = 1; data_ind < data.length; data_ind++)
            data[data_ind] = field.values[data_ind - 1].value;

        PollSpinnerArrayAdapter adapter = new PollSpinnerArrayAdapter(controller, single_choice_view_helper.getSpinnerViewResId(), android.R.layout.simple_spinner_dropdown_item, data, empty_text_color);

        // The tag lets the shared SingleChoiceViewListener find which field a spinner belongs to.
        single_choice_view_helper.spinner.setTag(field);
        single_choice_view_helper.spinner.setAdapter(adapter);
        // Runs before the listener is set, so at this point the saved and restored listener is
        // null.
        setSingleChoiceViewValue(single_choice_view_helper, field);
        if (editable) {
            single_choice_view_helper.spinner.setOnItemSelectedListener(single_choice_listener);
            single_choice_view_helper.spinner.setOnTouchListener(hide_keyboard_on_touch_listener);
        } else
            single_choice_view_helper.spinner.setEnabled(false);
        return single_choice_view_helper;
    }

    private void setSingleChoiceViewValue(SingleChoiceViewHelper single_choice_view_helper, ChoiceField field) {
        // The spinner's listener is removed while the selection is set and put back afterwards,
        // whether it was the shared listener or null.
        SingleChoiceViewListener item_selected_listener = (SingleChoiceViewListener) single_choice_view_helper.spinner.getOnItemSelectedListener();
        single_choice_view_helper.spinner.setOnItemSelectedListener(null);
        // A stored id is searched among the field's values; a match selects position index + 1 to
        // skip the placeholder, and no match leaves the selection as it was.
        Integer value = (Integer) poll_data.get(field.id);
        if (value != null) {
            for (int value_ind = 0; value_ind < field.values.length; value_ind++) {
                if (field.values[value_ind].id == value) {
                    single_choice_view_helper.spinner.setSelection(value_ind + 1);
                    single_choice_view_helper.setHasValue(true);
                    break;
                }
            }
        } else {
            // Position 0 is the placeholder, shown when the field has no answer.
            single_choice_view_helper.spinner.setSelection(0);
            single_choice_view_helper.setHasValue(false);
        }
        single_choice_view_helper.spinner.setOnItemSelectedListener(item_selected_listener);

        single_choice_view_helper.setHint(field.getName());
    }

    /**
     * One row is inflated per value, each checkbox tagged with its value's index; labels and
     * checked states are filled in afterwards by setMultiChoiceViewValue.
     */
    private MultiChoiceViewHelper makeMultiChoiceView(ChoiceField field) {
        MultiChoiceViewHelper multi_choice_view_helper = new MultiChoiceViewHelper(controller.getInflater(), field);
        View scheme_view;
        AppCompatCheckBox checkbox;

        for (int data_ind = 0; data_ind < field.values.length; data_ind++) {
            scheme_view = controller.getInflater().inflate(R.layout.utils_poll_field_multi_choice, multi_choice_view_helper.root, false);
            checkbox = scheme_view.findViewById(R.id.checkbox);
            // The index tag is what MultiChoiceViewListener uses to find the value id of a clicked
            // row.
            checkbox.setTag(data_ind);
            if (editable) {
                scheme_view.setOnClickListener(multi_choice_view_helper.listener);
                checkbox.setOnClickListener(multi_choice_view_helper.listener);
            } else
                checkbox.setEnabled(false);
            multi_choice_view_helper.root.addView(scheme_view);
        }
        // In a read-only form this also sets the checkbox listener to the helper's listener, which
        // is null then.
        setMultiChoiceViewValue(multi_choice_view_helper, field);
        return multi_choice_view_helper;
    }

    /* Set Value */
    private void setMultiChoiceViewValue(MultiChoiceViewHelper multi_choice_view_helper, ChoiceField field) {
        View multi_choice_child_view;
        SparseIntArray field_values_map;
        LinkedList<Integer> non_ordered_selected_values;
        AppCompatCheckBox checkbox;
        AppCompatTextView name;

        // The selected ids go into a SparseIntArray used as a set, so each row's checked state is
        // one lookup instead of a list scan.
        field_values_map = new SparseIntArray();
        non_ordered_selected_values = (LinkedList<Integer>) poll_data.get(field.id);
        if (non_ordered_selected_values != null)
            for (int value : non_ordered_selected_values)
                field_values_map.append(value, value);
        for (int data_ind = 0; data_ind < field.values.length; data_ind++) {
            // Rows are read from index data_ind + 1, one past the first child of the inflated
            // container.
            multi_choice_child_view = multi_choice_view_helper.root.getChildAt(data_ind + 1);
            checkbox = multi_choice_child_view.findViewById(R.id.checkbox);
            // The listener is detached while setChecked runs and attached again after.
            checkbox.setOnClickListener(null);
            // A row is checked when its value id is among the stored ids; Integer.MIN_VALUE is the
            // "absent" default.
            checkbox.setChecked(field_values_map.get(field.values[data_ind].id, Integer.MIN_VALUE) != Integer.MIN_VALUE);
            checkbox.setOnClickListener(multi_choice_view_helper.listener);
            name = multi_choice_child_view.findViewById(R.id.name);
            name.setText(field.values[data_ind].value);
        }
        ((AppCompatTextView) multi_choice_view_helper.root.findViewById(R.id.hint)).setText(field.getName());
    }


    /**
     * Shared by every spinner in the form; the spinner's tag carries the field.
     */
    private final class SingleChoiceViewListener implements AdapterView.OnItemSelectedListener {

        @Override
        public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Choosing position 0, the placeholder, removes the answer; any other position stores
            // the id of field.values[position - 1], so position 2 stores values[1].id.
            ChoiceField field = (ChoiceField) parent.getTag();
            if (position == 0) {
                poll_data.remove(field.id);
                SingleChoiceViewHelperStatic.setHasValue(layout_type, parent, false);
            } else {
                poll_data.put(field.id, field.values[position - 1].id);
                SingleChoiceViewHelperStatic.setHasValue(layout_type, parent, true);
            }
            // The keyboard is hidden and the error mark cleared before onChange, which may hide
            // dependent fields.
            HideKeyboardListener.hideKeyboard(view);
            invalidateHintColor(parent);
            onChange(field.id);
        }

        @Override
        public final void onNothingSelected(AdapterView<?> parent) {
            HideKeyboardListener.hideKeyboard(parent);
        }

        /**
         * Undoes what validateFields marked: the complete layout clears the hint layout's error,
         * the light layout turns the red tint back to the primary color.
         */
        private void invalidateHintColor(View view) {
            if (layout_type == LAYOUT_TYPE_COMPLETE)
                ((TextInputLayout) ((View) view.getParent()).findViewById(R.id.hint)).setErrorEnabled(false);
            else
                view.setBackgroundTintList(ColorStateList.valueOf(SC.Color.PRIMARY));
        }

    }

    /**
     * One instance per multi-choice field, set on both each row and each checkbox.
     */
    private final class MultiChoiceViewListener implements View.OnClickListener {
        private ChoiceField field;

        private MultiChoiceViewListener(ChoiceField field) {
            this.field = field;
        }

        @Override
        public final void onClick(View view) {
            // A click may come from the checkbox itself or from its row; for a row the checkbox is
            // found inside it.
            AppCompatCheckBox multi_choice_checkbox = (view instanceof AppCompatCheckBox) ? (AppCompatCheckBox) view :
                    (AppCompatCheckBox) view.findViewById(R.id.checkbox);

            // The checkbox toggles itself when clicked directly, so only a row click needs to flip
            // it by hand.
            if (multi_choice_checkbox != view)
                multi_choice_checkbox.setChecked(!multi_choice_checkbox.isChecked());
            invalidateHintColor(multi_choice_checkbox);

            // The tag holds the value's index, which is mapped to that value's id.
            int view_ind = (int) multi_choice_checkbox.getTag();
            Integer value = field.values[view_ind].id;
            LinkedList<Integer> values_list = (LinkedList<Integer>) poll_data.get(field.id);
            if (multi_choice_checkbox.isChecked()) {
                // The list is created on the first check, and an id already present is not added
                // twice.
                if (values_list == null) {
                    values_list = new LinkedList<>();
                    poll_data.put(field.id, values_list);
                }
                if (!values_list.contains(value))
                    values_list.add(value);
            } else {
                // When the last id is unchecked the field's entry is removed, so an empty list is
                // never kept and the mandatory check sees it as missing.
                values_list.remove(value);
                if (values_list.size() == 0)
                    poll_data.remove(field.id);
            }
            HideKeyboardListener.hideKeyboard(view);
            onChange(field.id);
        }

        /**
         * Checkbox, then row, then container: the hint is looked up two parents above the
         * checkbox.
         */
        private void invalidateHintColor(AppCompatCheckBox multi_choice_checkbox) {
            ((AppCompatTextView) ((View) multi_choice_checkbox.getParent().getParent()).findViewById(R.id.hint)).setTextColor(SC.Color.PRIMARY);
        }

    }

    private final class TextViewListener implements TextWatcher {
        private TextViewHelper root;
        private int field_id;

        private TextViewListener(TextViewHelper root, int field_id) {
            this.root = root;
            this.field_id = field_id;
        }

        @Override
        public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public final void afterTextChanged(Editable editable) {
            // Empty text removes the answer so the mandatory check treats it as missing; any other
            // text is stored as typed.
            if (editable.toString().length() != 0) {
                poll_data.put(field_id, editable.toString());
            } else // empty
                poll_data.remove(field_id);
            // Clears an error shown by validateFields as soon as the text changes.
            root.setErrorEnabled(false);
            onChange(field_id);
        }

    }

    /**
     * Marks a text field picked by index from the container, without its helper.
     */
    private static final class TextViewHelperStatic {

        /**
         * A complete-layout view is a TextInputLayout and gets the mandatory-field message; a
         * light-layout view is a bare EditText and gets a red tint.
         */
        private static void setErrorByView(View view) {
            if (view instanceof TextInputLayout) {
                ((TextInputLayout) view).setError(SC.res.getString(R.string.mandatory_field));
            } else {
                view.setBackgroundTintList(ColorStateList.valueOf(SC.Color.RED));
            }
        }
    }

    /**
     * Wraps one text input; text_input_layout is null in the light layout, and every method
     * branches on that.
     */
    private final class TextViewHelper extends ViewHelper {
        private TextInputLayout text_input_layout;
        private EditText edit_text;

        /**
         * The complete layout inflates a TextInputLayout and uses its inner EditText; the light
         * layout inflates a bare EditText.
         */
        private TextViewHelper(int layout_type, ViewGroup root) {
            if (layout_type == LAYOUT_TYPE_COMPLETE) {
                text_input_layout = (TextInputLayout) controller.getInflater().inflate(R.layout.utils_poll_field_text, root, false);
                edit_text = text_input_layout.getEditText();
            } else {
                text_input_layout = null;
                edit_text = (AppCompatEditText) controller.getInflater().inflate(R.layout.utils_poll_field_text_light, root, false);
                // ConstraintSet connections in the light layout need a view id.
                edit_text.setId(View.generateViewId());
            }
        }

        private void setHint(CharSequence title) {
            if (text_input_layout != null)
                text_input_layout.setHint(title);
            else
                edit_text.setHint(title);
        }

        private void setErrorEnabled(boolean is_error_enabled) {
            if (text_input_layout != null)
                text_input_layout.setErrorEnabled(is_error_enabled);
            else
                edit_text.setBackgroundTintList(ColorStateList.valueOf(is_error_enabled ? SC.Color.RED : SC.Color.PRIMARY));
        }

        @Override
        protected final View getView() {
            return (text_input_layout != null) ? text_input_layout : edit_text;
        }

    }

    /**
     * Works on the spinner views through static methods, so the shared listener and validateFields
     * can use them without a helper instance.
     */
    private static final class SingleChoiceViewHelperStatic {
        /**
         * A FrameLayout is the complete-layout root, whose hint TextInputLayout shows the error;
         * otherwise the view is the light spinner and is tinted red.
         */
        private static void setErrorByView(View view) {
            if (view instanceof FrameLayout) {
                ((TextInputLayout) view.findViewById(R.id.hint)).setError(SC.res.getString(R.string.mandatory_field));
            } else {
                view.setBackgroundTintList(ColorStateList.valueOf(SC.Color.RED));
            }
        }

        /**
         * Only the complete layout reacts: it writes a single space when there is an answer and an
         * empty string when there is none into the EditText of the TextInputLayout that is the
         * first child of the spinner's FrameLayout parent.
         */
        private static void setHasValue(int layout_type, AdapterView<?> spinner, boolean has_value) {
            if (has_value) {
                if (layout_type == LAYOUT_TYPE_COMPLETE)
                    ((TextInputLayout) ((FrameLayout) spinner.getParent()).getChildAt(0)).getEditText().setText(" ");
            } else {
                if (layout_type == LAYOUT_TYPE_COMPLETE)
                    ((TextInputLayout) ((FrameLayout) spinner.getParent()).getChildAt(0)).getEditText().setText("");
            }
        }
    }

    /**
     * The complete layout wraps the spinner in an inflated root that also holds the hint; in the
     * light layout the inflated view is the spinner.
     */
    private final class SingleChoiceViewHelper extends ViewHelper {
        private View root;
        private AppCompatSpinner spinner;

        private int layout_type;

        private SingleChoiceViewHelper(int layout_type, ViewGroup root) {
            this.layout_type = layout_type;
            if (layout_type == LAYOUT_TYPE_COMPLETE) {
                this.root = controller.getInflater().inflate(R.layout.utils_poll_field_single_choice, root, false);

                this.spinner = this.root.findViewById(R.id.spinner);
            } else {
                this.root = controller.getInflater().inflate(R.layout.utils_poll_field_single_choice_light, root, false);

                this.spinner = (AppCompatSpinner) this.root;
                this.spinner.setId(View.generateViewId());
            }
        }

        private void setHint(String hint) {
            if (layout_type == LAYOUT_TYPE_COMPLETE)
                ((TextInputLayout) root.findViewById(R.id.hint)).setHint(hint);
        }

        private int getSpinnerViewResId() {
            return (layout_type == LAYOUT_TYPE_COMPLETE) ? R.layout.utils_spinner_item : R.layout.utils_spinner_item_light;
        }

        /**
         * The light layout has no hint view, so its placeholder entry shows the field name instead
         * of the generic "please select" text.
         */
        private String getFirstValue(TextField field) {
            return (layout_type == LAYOUT_TYPE_COMPLETE) ? SC.res.getString(R.string.please_select) : field.getName();
        }

        private void setHasValue(boolean has_value) {
            SingleChoiceViewHelperStatic.setHasValue(layout_type, spinner, has_value);
        }

        @Override
        protected final View getView() {
            return root;
        }

    }

    /**
     * Wraps one multi-choice field: a vertical container of rows and the listener they share.
     */
    private final class MultiChoiceViewHelper extends ViewHelper {
        private final LinearLayout root;
        private final MultiChoiceViewListener listener;

        // constructor
        private MultiChoiceViewHelper(LayoutInflater inflater, ChoiceField field) {
            // Inflated against fields_cnt, so it must be built after a layout method has set the
            // container.
            this.root = (LinearLayout) inflater.inflate(R.layout.utils_poll_field_multi_choice_cnt, fields_cnt, false);

            // Null in a read-only form, which leaves rows and checkboxes without click handling.
            listener = (editable) ? new MultiChoiceViewListener(field) : null;
        }

        @Override
        protected final View getView() {
            return root;
        }

    }

    /**
     * Lets invalidateLayout and the visibility logic treat every field type alike through the
     * outer view.
     */
    private abstract class ViewHelper {
        protected abstract View getView();
    }



}
