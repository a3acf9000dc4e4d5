package dk.zalbenex.taxi.preference;

import android.content.Context;
import android.content.SharedPreferences;

import dk.pelvovia.common.Skin;
import dk.pelvovia.utility.Compatibility;
import dk.zalbenex.taxi.MyApplication;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Handle shared preferences.
 */
public enum MyPreferences {
    /**
     * The single enum constant makes this a process-wide singleton. The constructor runs once, on
     * first access, so MyApplication's context must already exist by then.
     */
    INSTANCE;
    
	/* Name of the SharedPreferences file */ 
	public static final String PELVOVIA_PREFERENCES = "Pelvovia";

	private static final String 
		PREF_COMPANY_HOME_KEY             = "company",
		PREF_COMPANY_PREFERRED_KEY        = "companypref",
		PREF_COMPANYNAME_HOME_KEY         = "companyname",
		PREF_FIRST_ORDER_KEY              = "firstorder",
		PREF_LEGAL_FIXED_PRICE_ACCEPT_KEY = "legalfixedpriceaccept",
		PREF_GCM_SENDER_ID                = "gcmsenderid",
		PREF_SMS_ARRIVAL_KEY              = "sms",
		PREF_SMS_CONFIRMATION_KEY         = "sms2",
		PREF_SELECTED_CREDITCARD          = "selected_creditcard",
        PREF_SELECTED_PAYMENT_METHOD      = "selected_payment_method";

	
	private Context     _context;  
	private SharedPreferences _preferences;

	private MyPreferences() {
		this._context = MyApplication.getApplicationContext();
		// MODE_PRIVATE is for this application only.
		this._preferences = _context.getSharedPreferences(PELVOVIA_PREFERENCES, Context.MODE_PRIVATE);
	} 
	

	/**
	 * Call this when first order has been placed.
	 */
	public void setNoLongerFirstOrder() {
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// following isFirstOrder() already returns false.
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putBoolean(PREF_FIRST_ORDER_KEY, false);
		editor.apply();
	}
		
	public void setSMSAtArrival(boolean val) {
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putBoolean(PREF_SMS_ARRIVAL_KEY, val);
		editor.apply();
	}
	
	public boolean getSMSAtArrival() {
		// Always on.
		return true;
	}

	public void setSMSAtConfirmation(boolean val) {
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putBoolean(PREF_SMS_CONFIRMATION_KEY, val);
		editor.apply();
	}
	
	public boolean getSMSAtConfirmation() {
		// Always off.
		return false;
	}

	
	public boolean getLegalFixedPriceAccept() {
		// Default value FALSE means "user has not accepted"
		return _preferences.getBoolean(PREF_LEGAL_FIXED_PRICE_ACCEPT_KEY, false);
	}

	public void setLegalFixedPriceAccept(boolean val) {
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putBoolean(PREF_LEGAL_FIXED_PRICE_ACCEPT_KEY, val);
		editor.apply();
	}
	
	public boolean isFirstOrder() {
		// TRUE until the first order has been placed.
		return _preferences.getBoolean(PREF_FIRST_ORDER_KEY, true);
	}
	
	
	/* P R E F E R R E D   C O M P A N Y */
	
	/**
	 * Pass the company code and name of the company
	 * which the user has elected as "home" company.
	 */
	public void setHomeCompany(String code, String name) {
		// Code and name go in one editor, so they are stored together. The skin is reloaded only
		// after the edit is applied.
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putString(PREF_COMPANY_HOME_KEY, code);
		editor.putString(PREF_COMPANYNAME_HOME_KEY, name);
		editor.apply();

		// Reload as home company has changed
		Skin.reloadSkin();
	}
	
	/**
	 * Returns the home (preferred/starting) company code.
	 * 
	 * @return Company code or empty, never null
	 */
	public String getHomeCompany() {
		// An empty string, not null, means no home company has been chosen.
		return _preferences.getString(PREF_COMPANY_HOME_KEY, "");
	}
	
	public String getHomeCompanyName() {
		return _preferences.getString(PREF_COMPANYNAME_HOME_KEY, "");
	}
	
	
	/**
	 * A Set is stored as passed. Any other collection is copied into a HashSet, which drops
	 * duplicate ids.
	 */
	public void setPreferredCompanies(Collection<String> companyIds) {
		SharedPreferences.Editor editor = _preferences.edit();
		Compatibility.putStringSet(
				editor,
				PREF_COMPANY_PREFERRED_KEY,
				companyIds instanceof Set<?> ? (Set<String>)companyIds : new HashSet<>(companyIds));
		editor.apply();
	}



	public Set<String> getPreferredCompanies() {
		// Returns an empty set when nothing has been stored.
		return Compatibility.getStringSet(_preferences, PREF_COMPANY_PREFERRED_KEY, Collections.<String>emptySet());
	}
	

	
    /* P A Y M E N T   M E T H O D */

    public void setSelectedCreditcard(String mSelectedCreditcard) {
        // commit() writes synchronously on the calling thread, unlike the apply() calls above.
        SharedPreferences.Editor editor = _preferences.edit();
        editor.putString(PREF_SELECTED_CREDITCARD, mSelectedCreditcard);
        editor.commit();
    }

    public String getSelectedCreditcard() {
        // Returns null when no card is stored, unlike the company getters, which default to "".
        return _preferences.getString(PREF_SELECTED_CREDITCARD, null);
    }

    public void removeSelectedCreditcard() {
        SharedPreferences.Editor editor = _preferences.edit();
        editor.remove(PREF_SELECTED_CREDITCARD);
        editor.commit();
    }

    public void setSelectedPaymentMethod(int mSelectedPaymentMethod) {
        SharedPreferences.Editor editor = _preferences.edit();
        editor.putInt(PREF_SELECTED_PAYMENT_METHOD, mSelectedPaymentMethod);
        editor.commit();
    }

    public int getSelectedPaymentMethod() {
        // Returns 0 when nothing is stored. MySessionPreferences resets to the same value.
        return _preferences.getInt(PREF_SELECTED_PAYMENT_METHOD, 0);
    }

    public void removeSelectedPaymentMethod() {
        SharedPreferences.Editor editor = _preferences.edit();
        editor.remove(PREF_SELECTED_PAYMENT_METHOD);
        editor.commit();
    }
}
