package com.quanetix.android;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quanetix.android.search.SearchFragment;
import com.quanetix.android.utility.PropsLoader;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Application object: installs the process-wide cookie handler, wraps Firebase analytics logging
 * and keeps search fragment state between screens.
 */
public class UBAndroid extends Application {
	
	public static final String TAG = "GoogleAnalytics";
	
	private static FirebaseAnalytics firebaseAnalytics = null;
	
	public static final int BUILD_NUM = 600;

	

	private static CookieManager cookieManager;
	
	public final String SEARCH_FRAG_TAG = "search_fragment_tag";

	private Fragment.SavedState searchFragSavedState = null;
	
	@Override
	public void onCreate() {
		super.onCreate();

		//accept all cookies for URL connections app-wide
		if (cookieManager==null) {
			// A null store gives CookieManager its default in-memory store, so cookies do not
			// survive a process restart.
			cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
			CookieHandler.setDefault(cookieManager);
		}
	}
	
	public static FirebaseAnalytics getFirebaseAnalytics(Context c) {
		if (firebaseAnalytics==null) {
			firebaseAnalytics = FirebaseAnalytics.getInstance(c);
		}
		return firebaseAnalytics;
	}
	
	/**
	 * Logs a firebase analytics event with a single parameter.
	 * If paramName is null, "action" is used. If json is given it is the parameter value,
	 * otherwise paramValue is used, or "displayed" if that is null too.
	 * @param av the event / view name
	 * @param paramName
	 * @param paramValue
	 * @param screen value of the "screen" parameter
	 * @param label value of the "label" parameter, left out if null
	 * @param json overrides paramValue if not null
	 */
	public void logFirebaseAnalyticsEvent(AnalyticsView av, ParamName paramName, ParamValue paramValue, String screen, String label, String json) {
		String screenName = av.name();
		String paramNameField = paramName==null?ParamName.action.name():paramName.name();
		String paramValueField;
		if (json==null) {
			paramValueField = paramValue==null?ParamValue.displayed.name():paramValue.name();
		} else {
			paramValueField = json;
		}
		logFBEvent(screenName, new String[]{paramNameField}, new String[]{paramValueField}, screen, label);
	}
	
	
	/**
	 * Logs a firebase analytics event with multiple parameters.
	 * @param av the event / view name
	 * @param paramNames
	 * @param paramValues
	 * @param screen value of the "screen" parameter
	 * @param label value of the "label" parameter, left out if null
	 */
	public void logFirebaseAnalyticsEventMultiParam(AnalyticsView av, ParamName[] paramNames, String[] paramValues, String screen, String label) {
		String screenName = av.name();
		// Names and values pair up by index, so paramValues must be at least as long as paramNames
		// or logFBEvent throws ArrayIndexOutOfBoundsException.
		String[] names = new String[paramNames.length];
		for (int i=0; i<names.length; i++) {
			names[i] = paramNames[i].name();
		}
		logFBEvent(screenName, names, paramValues, screen, label);
	}

	/**
	 * Logs a firebase analytics event with a custom name and a single parameter.
	 * @param screenName the event / view name
	 * @param paramName
	 * @param paramValue
	 * @param screen value of the "screen" parameter
	 * @param label value of the "label" parameter, left out if null
	 */
	public void logFirebaseAnalyticsCustomEvent(String screenName, String paramName, String paramValue, String screen, String label) {
		logFBEvent(screenName, new String[]{paramName}, new String[]{paramValue}, screen, label);
	}
	
	/**
	 * Logs a firebase analytics event. Parameters with a null or empty name are skipped,
	 * null values are sent as empty strings. The login type is always added.
	 * @param screenName the event / view name
	 * @param paramNames
	 * @param paramValues
	 * @param screen value of the "screen" parameter
	 * @param label value of the "label" parameter, left out if null
	 */
	private void logFBEvent(String screenName, String[] paramNames, String[] paramValues, String screen, String label) {
		Bundle params = new Bundle();
		params.putString("view", screenName);
		String consolidatedParams = "";
		
		// i also advances for skipped names so values stay aligned, e.g. names {action, null,
		// location} with values {a, b, c} log "action=a|location=c".
		int i=0;
		for (String paramName : paramNames) {
			String paramValue = paramValues[i];
			if (paramName!=null && !paramName.isEmpty()) {
				if (paramValue==null) {
					paramValue = "";
				}
				params.putString(paramName, paramValue);
				consolidatedParams += paramName + "=" + paramValue + "|";
			}
			i++;
		}
		if (!consolidatedParams.isEmpty()) {
			//remove last |
			consolidatedParams = consolidatedParams.substring(0, consolidatedParams.length()-1);
		}
		// screen is put even when null, unlike label.
		params.putString("screen", screen);
		if (label!=null) {
			params.putString("label", label);
		}

		
		
		Context context = getApplicationContext();
		
		PropsLoader props = PropsLoader.getProperties(context);
		String loginType = props.loginTypeForAnalytics();
		params.putString("logintype", loginType);

		FirebaseAnalytics firebaseAnalytics = getFirebaseAnalytics(context);
		// screenName is also the Firebase event name.
		firebaseAnalytics.logEvent(screenName, params);
		

		Log.i(TAG, "FBEvent:    " + screenName);
		Log.i(TAG, " params:    " + consolidatedParams);
		Log.i(TAG, " screen:    " + screen);
		Log.i(TAG, " label:     [" + label + "]");
		Log.i(TAG, " login:     " + loginType);
	}

	/**
	 * Adds a SearchFragment to the given container unless one is already present.
	 * The saved state is restored only when no search string is given.
	 * @param fragContainerId the ID of a container View inside which to place this new SearchFragment. 
	 * @param fragMan the FragmentManager to use
	 */
	public SearchFragment addSearchFragment(int fragContainerId, FragmentManager fragMan, String searchString) {
		// The tag lookup prevents a second SearchFragment; an existing one is returned unchanged
		// and searchString is ignored.
		SearchFragment sf;
		Fragment fragment = fragMan.findFragmentByTag(SEARCH_FRAG_TAG);
		if (fragment==null) {
			sf = SearchFragment.newInstance(searchString);
			// Saved state is restored only when no search string is given, so a new search starts
			// fresh.
			if (searchFragSavedState!=null && searchString==null) {
				sf.setInitialSavedState(searchFragSavedState);
			}
			// commit() runs later, so the new fragment cannot be found by tag until the
			// transaction has executed.
			fragMan.beginTransaction().add(fragContainerId, sf, SEARCH_FRAG_TAG).commit();
		} else {
			sf = (SearchFragment) fragment;
		}
		return sf;
	}

	public void setSearchFragSavedState(Fragment.SavedState searchFragSavedState) {
		this.searchFragSavedState = searchFragSavedState;
	}

	
	public void removeSearchFragment(FragmentManager fragMan) {
		Fragment fragment = fragMan.findFragmentByTag(SEARCH_FRAG_TAG); 
		if (fragment!=null) {
			fragMan.beginTransaction().remove(fragment).commit();
		}
	}
	
	
	
	
    /**
     * Constant names are sent as analytics view names, so renaming one changes what is reported.
     */
    public enum AnalyticsView {
    	account_enter,
    	alertcenter_view,
    	alertdismissal,
    	alerttapped,
    	app_skills,
    	category_view,
    	crosslink_click,
    	drugeffects_view,
    	druginteractions_view,
    	drugselection_view,
    	favorites_view,
    	foryou_view,
    	glimpse_view,
    	grasp_cardfromrecord,
    	grasp_channelclick,
    	grasp_createdeck,
    	grasp_createprofile,
    	grasp_deckinfo,
    	grasp_finddeck,
    	grasp_study,
    	grasp_view,
    	home_view,
    	iap_trial,
    	iap_view,
    	image_expand,
    	in_app_billing,
    	in_app_webview,
    	index_view,
    	journals_view,
    	medline_share,
    	medline_view,
    	navigation,
    	note_created,
    	notes_view,
    	onboarding,
    	recents_view,
    	record_icons,
    	review_prompt_ask,
    	search_fulltext,
    	search_index,
    	search_prime_pubmed,
    	settings,
    	settings_open,
    	topic_view
    }
    
    /**
     * Constant names are sent as parameter values.
     */
    public enum ParamValue {
    	displayed,
    	update,
    	  your_account, 
		  support,
	      feedback,
	      rate_app,
	      about_us,
	      mobile_subs,
	      all_apps,
	      
	      dismissed,
	      tapped,
	      
	      add, 
	      remove,
	      
	      home,
	      index,
	      tag,
	      favorite,
	      
	      sections,
	      crosslinks,
	      notes,
	      calculator,
	      
	      iap,
	      
	      alertsettings,
	      
	      sign_out,
	      
	      ham_menu
    }
    
    /**
     * Constant names are sent as parameter keys.
     */
    public enum ParamName {
    	action,
    	location,
    	setting,
    	json,
    	link_text,
    	link_category,
       	
    	search_term,
    	
    }

}
