/*
 * Lets the user pick either one home company or a set of preferred companies from the company list
 * stored in the database. The factory used decides the mode. The String one fills _selectedCompany
 * and leaves _selectedCompanies null, which gives radio items. The Collection one fills the set
 * and gives check items. Checking changes only these fields, and the caller reads the result
 * through getCompanyCode or getCompanyCodes after the Done button finishes the screen.
 */
package dk.zalbenex.taxi.preference;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.Companies;
import dk.pelvovia.protocol.OrderReply;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyStrings;
import dk.pelvovia.view.CheckedMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.database.DbAdapter;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * For editing "preferred" company, or
 * the set of preferred companies.
 */
public class PreferredCompanyFragment extends CommonFragment {
	/** Value is company operator code */
	private String        _selectedCompany;
	/**
	 * Null in single-choice mode; onCreateView and updateCompanyList use this null to pick the
	 * mode.
	 */
	private HashSet<String> _selectedCompanies;
	private ListView      _companyList;

	public static PreferredCompanyFragment newInstance(String selectedCompanyId) {
	    PreferredCompanyFragment ret = new PreferredCompanyFragment();
	    ret._selectedCompany = selectedCompanyId;
        return ret;
    }

	public static PreferredCompanyFragment newInstance(Collection<String> selectedCompanyIds) {
        PreferredCompanyFragment ret = new PreferredCompanyFragment();
        // Copied, so checking or pruning items never changes the caller's collection.
        ret._selectedCompanies = new HashSet<>(selectedCompanyIds);
        return ret;
	}

  @Override
  public void onSaveOrRestoreInstanceState(MyBundle b) {
	  _selectedCompany = b.val(_selectedCompany);
		_selectedCompanies = b.val(_selectedCompanies);
  }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		((MyApp)getActivity().getApplication()).getTracker().setCurrentScreen(getActivity(), "Favorite company", null);

		View ret = inflater.inflate(R.layout.preferred_company, parent, false);

		TextView tv = (TextView)ret.findViewById(R.id.preferredcompany_title);
		if( _selectedCompanies != null )
			tv.setText(R.string.settings_preferred_companies_title);
		
		Button b = (Button)ret.findViewById(R.id.preferredcompany_done_button);
		b.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		_companyList = (ListView) ret.findViewById(R.id.company_list);

		return ret;
	}
	
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    // The list is built at once from the stored data, then rebuilt when the company update
	    // callback fires.
	    updateCompanyList();
	    	
	    Companies.updateCompaniesIfNeeded(getActivity(), new Companies.OnDownloadCompletedCallback() {
			@Override
			public void onDownloadCompleted() {
			  // The download can end after this screen has closed.
			  if (getActivity() != null)
			    updateCompanyList();
			}			
		});
	}
	
	private void updateCompanyList() {		
    final boolean isRadio = _selectedCompanies == null;
		List<OrderReply.Favorite> companies = Companies.getCompanyListRequireId(mDbHelper);
    _companyList.setAdapter(new ArrayAdapter<OrderReply.Favorite>(getActivity(), 0 /* ignored */, companies) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        CheckedMenuItem co;
        if (convertView != null)
          co = (CheckedMenuItem) convertView;
        else
          co = new CheckedMenuItem(getActivity(), isRadio);
        co.setListPosition(position == 0, position == getCount() - 1);
        
        final OrderReply.Favorite element = getItem(position);
        co.setTitleText(element.name);
        Bitmap icon = Companies.getIcon(mDbHelper, element, 100);
        co.setTitleIcon(icon != null ? new BitmapDrawable(getResources(), icon) : null);
        // A reused row still carries the previous company's state and listener, so both are reset
        // here for this element. The check comes from _selectedCompany in radio mode, or from set
        // membership otherwise.
        co.setCheckedNoNotify(isRadio ? element.id.equals(_selectedCompany) : _selectedCompanies.contains(element.id));
        co.setOnCheckedChangeListener(new CheckedMenuItem.OnCheckedChangeListener() {
          @Override
          public void onChecked(CheckedMenuItem item, boolean newState) {
            // Unchecking in radio mode clears the choice to "" rather than null, so getCompanyCode
            // then returns an empty code.
            if (isRadio)
              _selectedCompany = newState ? element.id : "";
						else {
							if( newState ) _selectedCompanies.add(element.id);
							else _selectedCompanies.remove(element.id);
						}
          }
        });
        return co;
      }
    });

		// Drops selected ids that are no longer in the company list, so getCompanyCodes returns
		// only listed companies. For example, a saved set {A, X} becomes {A} when the list holds A
		// and B.
		if( !isRadio ) {
			HashSet<String> ids = new HashSet<>();
			for( OrderReply.Favorite f : companies )
				ids.add(f.id);
			_selectedCompanies.retainAll(ids);
		}
	}
	
	public String getCompanyCode() {
		return _selectedCompany;
	}

	public Set<String> getCompanyCodes() {
		return _selectedCompanies;
	}
	
	/**
	 * Scans the company list for the code and returns its name, or "" if the name is null or no
	 * company matches. id must not be null, since id.equals is called on it.
	 */
	public static String nameFromCode(DbAdapter dbAdapter, String id) {
    dbAdapter.open();
    try {
      for( OrderReply.Favorite f : Companies.getCompanyListRequireId(dbAdapter) ) {
        if( id.equals(f.id) )
          return MyStrings.nullToEmpty(f.name);
      }
    } finally {
      dbAdapter.close();
    }

		return "";
	}

	/**
	 * Joins the names of the given companies in company-list order, skips companies without a
	 * name, and puts the separator only between names. For ids {A, C}, companies A "One", B "Two",
	 * C "Three" and separator ", ", the result is "One, Three".
	 */
	public static String namesFromCodes(DbAdapter dbAdapter, Collection<String> ids, String separator) {
    dbAdapter.open();
		StringBuilder ret = new StringBuilder();
    for( OrderReply.Favorite f : Companies.getCompanyListRequireId(dbAdapter) ) {
			if( ids.contains(f.id) && !MyStrings.emptyOrNull(f.name) ) {
				if( ret.length() > 0 )
					ret.append(separator);
				ret.append(f.name);
			}
    }
		dbAdapter.close();

		return ret.toString();
	}
}
