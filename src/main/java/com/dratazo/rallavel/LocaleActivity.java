/*
 * Applies the language stored in AppPreferences to the app resources whenever an activity of this
 * kind is created, and saves any language set later through setLocale.
 */
package com.dratazo.rallavel;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

public class LocaleActivity extends Activity {

	protected AppPreferences localeManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (localeManager == null) {
			localeManager = new AppPreferences(this);
		}
		setLocale(localeManager.getAppLanguage());
	}

	/**
	 * lang must not be null, since equals is called on it. A code outside the seven listed falls
	 * back to English but is still saved unchanged: for example, "ja" gives English text and
	 * stores "ja".
	 */
	protected void setLocale(String lang) {
		Resources resources = getResources();

		Configuration configuration = resources.getConfiguration();

		if (lang.equals("en")) {
			configuration.locale = Locale.ENGLISH;
		} else if (lang.equals("es")) {
			configuration.locale = new Locale("es");
		} else if (lang.equals("de")) {
			configuration.locale = Locale.GERMAN;
		} else if (lang.equals("fr")) {
			configuration.locale = Locale.FRENCH;
		} else if (lang.equals("it")) {
			configuration.locale = Locale.ITALIAN;
		} else if (lang.equals("pt")) {
			configuration.locale = new Locale("pt");
		} else if (lang.equals("ru")) {
			configuration.locale = new Locale("ru");
		} else {
			configuration.locale = Locale.ENGLISH;
		}

		// Strings loaded from these resources after this call use the new locale.
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		localeManager.setAppLanguage(lang);
	}

}
