/*
 * Shows and edits one saved favorite address. onCreateView loads an AddressObject from the
 * database by address_id and, when the position is not -1, overlays the stored favorite's name,
 * street number and comment; if nothing is found, the screen closes. The name and number rows open
 * input dialogs whose listeners write back into _addressObj, and the comment row starts
 * CommentFragment, whose result returns through onFragmentResult. Each change then refreshes its
 * row. The done button writes the edited values to the favorite row, and the delete button removes
 * that row; both then call finish.
 */
package dk.zalbenex.taxi.location;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.utility.Field;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyStrings;
import dk.pelvovia.view.BaseMenuItem;
import dk.pelvovia.view.MainMenuItem;
import dk.zalbenex.taxi.MyApp;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.InputDialogFragment;
import dk.zalbenex.taxi.mainmenu.CommentFragment;
import dk.zalbenex.taxi.status.AddressObject;
import dk.zalbenex.taxi.status.FavoritObject;

public class FavoriteFragment extends CommonFragment {
	/**
	 * Request code passed to startFragmentForResult for the comment editor; onFragmentResult
	 * matches on it and casts the returned fragment to CommentFragment.
	 */
	public final static int COMMENTS_REQUEST_CODE = 1;
	
	/**
	 * Database key kept as a string: it is converted with Long.valueOf for address lookups and
	 * passed unchanged for favorite lookups and deletion.
	 */
	private String address_id;
	/**
	 * Working copy that the dialogs edit; changes reach the database only when the done button is
	 * pressed.
	 */
	private AddressObject _addressObj;

	/**
	 * A value of -1 makes onCreateView load the plain address; any other value also merges the
	 * stored favorite's fields into it.
	 */
	private int _position;

	private MainMenuItem _nameField;
	private MainMenuItem _commentField;
	private TextView 		 _addressField;
	private MainMenuItem _numberField;
	
	private InputDialogFragment.OnInputValueSetListener _nameSetListener;
	private InputDialogFragment.OnInputValueSetListener _numberSetListener;
	
	
	/**
	 * The id and position are set directly on the new instance; onSaveOrRestoreInstanceState
	 * carries them, together with the loaded address, across recreation.
	 */
	public static FavoriteFragment newInstance( String address_id, int position ) {
		FavoriteFragment fragment = new FavoriteFragment();
		fragment.address_id = address_id;
		fragment._position  = position;
		return fragment;
	}

	
  @Override
  public void onSaveOrRestoreInstanceState( final MyBundle bundle ) {
  	// Each field is passed in and reassigned from the result, so the same three lines serve both
  	// saving and restoring.
  	address_id  = bundle.val( address_id  );
    _addressObj = bundle.val( _addressObj );
    _position   = bundle.val( _position   );
  }

  
  @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
  	( (MyApp) getActivity ( ).getApplication ( ) ).getTracker ( ).setCurrentScreen ( getActivity ( ), "Favourite detail", null );

		Log.d ( "DEBUG", "-- debug -- :: onCreateView() --> FavoriteFragment" );
		
		mDbHelper.open();

    View	layout = inflater.inflate( R.layout.favorite, container, false );

		// Only the single-value callback does work; the two-value callback returns false and
		// leaves the address untouched.
		_nameSetListener = new InputDialogFragment.OnInputValueSetListener() {
  		public boolean onValueSet( final String name ) {
				FavoriteFragment.this.handleNameSet( name );
  			return true;
  		}
			
  		public boolean onValuesSet( final String p1, final String p2 ) { return false; }
  	};
    
    _numberSetListener = new InputDialogFragment.OnInputValueSetListener() {
			
			public boolean onValueSet( final String number ) {
				FavoriteFragment.this.handleNumberSet( number );
  			return true;
  		}
			
  		public boolean onValuesSet( final String p1, final String p2 ) { return false; }
  	};

    
    // With an id, the address is reloaded from the database and replaces any restored copy, but
    // only when the lookup returns non-null.
    if ( address_id != null ) {
			if ( _position == -1 ) {
				// The -1 path uses the address exactly as stored, with no favorite overrides.
				openDB ( );	AddressObject addressObj = mDbHelper.fetchOrderAddress( Long.valueOf( address_id ) );
        if ( addressObj != null ) {
          _addressObj = addressObj;
        }
        closeDB ( );
			} else {
        openDB ( );	      FavoritObject  favoritObj = mDbHelper.fetchFavoritObject ( address_id );
      								AddressObject addressObj = mDbHelper.fetchOrderAddress( Long.valueOf( address_id ) );
        // Both rows must exist. For example, a favorite holding name and number "12B" replaces
        // those values on the address. If either row is missing, _addressObj keeps its previous
        // value, and the screen closes below if that value is null.
        if ( ( favoritObj != null ) && ( addressObj != null ) ) {
        	addressObj.setName            ( favoritObj.getName        ( ) );
        	addressObj.getAddress ( ).setStreetNumberAndLetter  ( favoritObj.getStreetnumber ( ) );
        	addressObj.setComment         ( favoritObj.getComment     ( ) );
          _addressObj = addressObj;
        }
				closeDB ( );
      }
    }
    // Skipping getGUIElements leaves every field view null, which is why onResume returns early
    // when there is no address.
    if ( _addressObj == null ) {
      finish( );
		} else {
      getGUIElements( layout );
    }

    mDbHelper.close( );

		return layout;
	}


	/**
	 * Re-reads all three rows from _addressObj each time the screen resumes, so the displayed
	 * values follow the working copy.
	 */
	@Override
	public void onResume() {
		Log.d ( "DEBUG", "-- debug -- :: onResume() --> FavoriteFragment" );

		super.onResume( );
    // A fragment closed in onCreateView has no address and no fields to refresh.
    if ( _addressObj == null ) return;

    updateCurrentComment ( );
    updateCurrentName    ( );
    updateCurrentNumber  ( );
	}

	
	@Override
	public void onPause() {
		Log.d ( "DEBUG", "-- debug -- :: onPause() --> FavoriteFragment" );

		super.onPause( );
	}

	
	@Override
	public void onFragmentResult(int requestCode, CommonFragment result) {
		Log.d ( "DEBUG", "-- debug -- :: onActivityResult() --> FavoriteFragment" );

    // Only COMMENTS_REQUEST_CODE is handled; any other request code is ignored.
    switch ( requestCode ) {
    	case COMMENTS_REQUEST_CODE:
    		handleCommentsResult( (CommentFragment)result );
    		break;
    }
	}

	
  /**
   * Called from the name dialog listener; it changes only the in-memory address until the done
   * button saves it.
   */
  private void handleNameSet ( final String name ) {
		Log.d ( "DEBUG", "-- debug -- :: handleNameSet() --> FavoriteFragment" );

  	_addressObj.setName( name );
    updateCurrentName  ( );
	}

	
  private void handleNumberSet(final String number) {
		Log.d ( "DEBUG", "-- debug -- :: handleNumberSet() --> FavoriteFragment" );
		
  	_addressObj.getAddress ( ).setStreetNumberAndLetter( number );
    updateCurrentNumber  ( );
	}

  
  /**
   * Takes the comment edited in CommentFragment and shows it immediately; it is still not stored
   * until done is pressed.
   */
  private void handleCommentsResult( final CommentFragment result ) {
		Log.d ( "DEBUG", "-- debug -- :: handleCommentsResult() --> FavoriteFragment" );
		
    _addressObj.setComment( result.getComment( ) );
    updateCurrentComment  ( );
  }

  
  /**
   * A null name or comment becomes an empty string before saving, while the number is saved
   * exactly as the address holds it. An existing favorite row is updated in place; otherwise
   * createFavorit adds a row linked to the address id, with 0L as its fourth argument.
   */
  private void handleDoneButton( final View view ) {
		Log.d ( "DEBUG", "-- debug -- :: handleDoneButton() --> FavoriteFragment" );

		String name   = MyStrings.nullToEmpty( _addressObj.getName( ) );
    String number = _addressObj.getAddress( ).getStreetNumberAndLetter( );
    String comment = MyStrings.nullToEmpty( _addressObj.getComment( ) );

    FavoritObject favoritObj;
    openDB ( );
    if ( address_id != null ) {
      favoritObj = mDbHelper.fetchFavoritObject( address_id );
			if ( favoritObj == null ) {
	        mDbHelper.createFavorit( name, number, comment, 0L, Long.valueOf( address_id ) );
			} else {
	      	favoritObj.setName         ( name );
	      	favoritObj.setStreetnumber ( number );
	      	favoritObj.setComment      ( comment );
	
	        mDbHelper.updateFavorit( favoritObj );
			}
    } else {
      mDbHelper.createFavorit( name, number, comment, 0L, Long.valueOf( address_id ) );
    }

		closeDB ( );

    finish( );
  }

  
  public String getAddressId_str( ) {
  	return address_id;
	}

  
  public int getPosition( ) {
  	return _position;
  }
  
  
  /**
   * Without an id there is no row to delete, so the screen just closes.
   */
  private void handleDeleteFavoriteButton( final View view ) {
		Log.d ( "DEBUG", "-- debug -- :: handleDeleteFavoriteButton() --> FavoriteFragment" );
		if ( address_id != null ){
			// Delete the favorite entry from the database
			openDB ( );
			mDbHelper.deleteFavorit( address_id );
			closeDB ( );
		}
		finish( );
  }

  
  /**
   * The dialog opens prefilled with the current name and reports back through _nameSetListener.
   */
  private void handleNameButtonClick( final View view ) {
		Log.d ( "DEBUG", "-- debug -- :: handleNameButtonClick() --> FavoriteFragment" );
  	startDialogFragment( InputDialogFragment.newInstance( R.string.favorite_name, _addressObj.getName( ), _nameSetListener ), "inputdialog" );
  }

  
  private void handleNumberButtonClick( final View view ) {
    Log.d ( "DEBUG", "-- debug -- :: handleNumberButtonClick() --> FavoriteFragment" );
    startDialogFragment (
    	InputDialogFragment.newInstance (
    		R.string.favorite_number,
    		_addressObj.getAddress ( ).getStreetNumberAndLetter ( ),
    		_numberSetListener,
        new InputFilter[] { new InputFilter( ) {
					public CharSequence filter ( CharSequence source, int start, int end, Spanned dest, int dstart, int dend ) {
						// Builds the text as it would read after the edit, for example "12" with
						// "B" typed at the end gives "12B". The keystroke is kept only if that
						// whole string matches the street number pattern; otherwise it is dropped
						// by returning an empty string.
						String s = new StringBuilder( dest.toString( ) ).replace( dstart, dend, source.toString( ) ).toString( );
						if ( MyAddress.StreetNumberAndLetter.matcher( s ).matches( ) ) return source;
						else                                                           return "";
					}
				} }
    	),
    	"inputdialog"
    );
  }
  
  
  private void handleCommentButtonClick( final View view ) {
		Log.d ( "DEBUG", "-- debug -- :: handleCommentButtonClick() --> FavoriteFragment" );

    // The edited comment comes back through onFragmentResult under COMMENTS_REQUEST_CODE.
    startFragmentForResult( CommentFragment.newInstance( _addressObj.getComment( ), false ), COMMENTS_REQUEST_CODE );
  }


  private void openDB() {
		Log.d ( "DEBUG", "-- debug -- :: openDB() --> FavoriteFragment" );
		
  	mDbHelper.open( );
  }
	

  private void closeDB() {
		Log.d ( "DEBUG", "-- debug -- :: closeDB() --> FavoriteFragment" );
		
  	mDbHelper.close( );
  }
  
  
  @SuppressWarnings("deprecation")
  private void getGUIElements(final View view) {
		Log.d ( "DEBUG", "-- debug -- :: getGUIElements() --> FavoriteFragment" );
		
  	_nameField = (MainMenuItem)view.findViewById ( R.id.favorite_name   );
  	_nameField.setOnClickListener( new View.OnClickListener( ) {
			public void onClick( final View v ) { handleNameButtonClick( v ); }
		} );

  	_numberField = (MainMenuItem)view.findViewById ( R.id.favorite_number );
  	_numberField.setOnClickListener( new View.OnClickListener( ) {
			public void onClick( final View v ) { handleNumberButtonClick( v ); }
  	 } );

  	_commentField = (MainMenuItem)view.findViewById ( R.id.favorite_comment);
  	_commentField.setOnClickListener( new View.OnClickListener( ) {
  		public void onClick( final View v ) { handleCommentButtonClick( v ); }
  	} );

  	_addressField = (TextView)view.findViewById ( R.id.favorite_address);
    
    Button delete_favorite_button = (Button)view.findViewById ( R.id.favorite_delete_favorite_button);
    delete_favorite_button.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { handleDeleteFavoriteButton(v); }
     });
    
    Button doneButton = (Button)view.findViewById ( R.id.favorite_done_button);
    doneButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { handleDoneButton(v); }
     });
    
    updateCurrentName();
    updateCurrentComment();
    updateCurrentNumber();
    
    LinearLayout favourite_menu = (LinearLayout)view.findViewById(R.id.favourite_menu);
    BaseMenuItem.setListPositions ( favourite_menu );
  }
  

  private void updateCurrentComment() {
		Log.d ( "DEBUG", "-- debug -- :: updateCurrentComment() --> FavoriteFragment" );
		
    _commentField.setText( _addressObj.getComment( ) );
  }

  
  private void updateCurrentName() {
		Log.d ( "DEBUG", "-- debug -- :: updateCurrentName() --> FavoriteFragment" );
		
    _nameField.setText( _addressObj.getName( ) );
    
  }

  
  /**
   * Also refreshes the multi-line address text, so a number change shows in both places. Once
   * hidden, the number row is not made visible again by this method.
   */
  private void updateCurrentNumber() {
		Log.d ( "DEBUG", "-- debug -- :: updateCurrentNumber() --> FavoriteFragment" );
		
    _numberField.setText( _addressObj.getAddress( ).getStreetNumberAndLetter( ) );
    
    // hide number if not in use		
		if ( _addressObj.getAddress( ).testStreetNumber( ) == Field.Unused ) {
			_numberField.setVisibility( View.GONE );
		}
    
    // Address parts are joined with line breaks for the multi-line text view.
    _addressField.setText( _addressObj.getAddress( ).toFormattedString( getActivity( ), "\n" ) );
  }
  
}
