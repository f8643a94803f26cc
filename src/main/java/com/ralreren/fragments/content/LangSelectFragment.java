/*
 * Shows a language picker with three entries and, on a tap, closes itself and hands the choice to
 * LangHelper.changeLanguage; the default entry passes null instead of a language code.
 */
package com.ralreren.fragments.content;

import android.os.Bundle;
import android.view.View;

import com.ralreren.R;
import com.ralreren.fragments.FragmentWrapper;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.helpers.LangHelper;

public final class LangSelectFragment extends FragmentWrapper implements View.OnClickListener {

	public static LangSelectFragment newInstance() {
		LangSelectFragment fragment = new LangSelectFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}


	/** layout **/


	@Override
	protected final void createLayout() {
		// Inflated without attaching, then swapped in below so that anything already in
		// layout_wrapper is replaced.
		View v = controller.getInflater().inflate(R.layout.fragment_content_lang_select, layout_wrapper, false);
		v.findViewById(R.id.lang_default).setOnClickListener(this);
		v.findViewById(R.id.lang_bg).setOnClickListener(this);
		v.findViewById(R.id.lang_en).setOnClickListener(this);

		layout_wrapper.removeAllViews();
		layout_wrapper.addView(v);
	}


	/** events **/


	@Override
	public final void onClick(final View v) {
		// The picker is popped first, for every entry, and only then is the language applied.
		controller.onBackPressed();

		switch(v.getId()) {

			case R.id.lang_default:
				LangHelper.changeLanguage(controller, null);
				break;

			case R.id.lang_bg:
				LangHelper.changeLanguage(controller, LangHelper.LANG_BG);
				break;

			case R.id.lang_en:
				LangHelper.changeLanguage(controller, LangHelper.LANG_EN);
				break;
		}
	}


	/** app **/


	@Override
	public String tag() {
		return SC.FragmentTag.LANG_SELECT;
	}
}
