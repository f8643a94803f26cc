/*
 * Shows only the shared loading layout from FragmentWrapper and registers under the
 * deactivate-question tag; it has no arguments, views of its own or click handling.
 */
package com.ralreren.fragments.content;

import android.os.Bundle;

import com.ralreren.fragments.FragmentWrapper;
import com.ralreren.utilities.SC;

public class ProductDeactivateFragment extends FragmentWrapper {

	public static final ProductDeactivateFragment newInstance() {
		ProductDeactivateFragment fragment = new ProductDeactivateFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}


	/** layout **/


	@Override
	protected final void createLayout() {
		createLoadingLayout();
	}


	/** app **/


	@Override
	public String tag() {
		return SC.FragmentTag.DEACTIVATE_QUESTION;
	}
}
