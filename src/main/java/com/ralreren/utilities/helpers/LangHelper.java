/*
 * Applies the language saved in AppState to contexts and configurations and maps it to a display
 * label. It switches language at runtime by saving it, updating the shared resources and
 * recreating the controller. With no saved language, the incoming context or configuration is
 * returned untouched.
 */
package com.ralreren.utilities.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.ralreren.Controller;
import com.ralreren.R;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.persistent.AppState;

import java.util.Locale;

public final class LangHelper {

	public static final String LANG_EN = "en";
	public static final String LANG_BG = "bg";

	/**
	 * Language to fall back on when changeLanguage gets null; wrapContext refreshes it from the
	 * system locale when called for the application.
	 */
	private static String default_lang = LANG_EN;

	public static Context wrapContext(final Context context, boolean application) {
		if (application) {
			default_lang = Locale.getDefault().getLanguage();
		}

		String lang = AppState.getLanguage(context);

		if (lang == null) {
			return context;
		}

		Configuration config = context.getResources().getConfiguration();
		config.setLocale(new Locale(lang));

		return context.createConfigurationContext(config);
	}

	public static Configuration updateConfig(final Context context, final Configuration config) {
		String lang = AppState.getLanguage(context);

		if (lang == null) {
			return config;
		}

		config.setLocale(new Locale(lang));
		return config;
	}

	/** returns the default label if no language is set, Bulgarian if language is Bulgarian, English otherwise */
	public static String getLangAsString(final Context context) {
		String lang = AppState.getLanguage(context);
		final Resources res = context.getResources();

		if (lang == null) {
			return res.getString(R.string.lang_default);
		}

		switch (lang) {
			case LANG_BG:
				return res.getString(R.string.lang_bg);

			default:
				return res.getString(R.string.lang_en);
		}
	}

	public static void changeLanguage(final Controller controller, final String language) {
		AppState.setLanguage(controller, language);

		Configuration config = SC.res.getConfiguration();
		// Null clears the saved choice and falls back to default_lang; after the application wrap
		// on a German device, that is "de".
		config.setLocale(new Locale(language == null ? default_lang : language));
		SC.res.updateConfiguration(config, SC.res.getDisplayMetrics());

		// Recreating the activity reloads its views under the new locale.
		controller.recreate();
	}
}
