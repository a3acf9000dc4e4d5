/*
 * Decides whether a new location fix is good enough to use by comparing it with the last fix
 * stored in the database under id 1. It can also match the fix to a nearby saved favorite.
 * updateLocation returns a Guess holding the chosen fix and possibly a favorite address, or
 * NullGuess when the fix has no accuracy or is too inaccurate. Each method opens the database and
 * closes it in a finally block.
 */
package dk.zalbenex.taxi.location;

import android.location.Location;
import android.util.Log;

import dk.pelvovia.common.MyAddress;
import dk.zalbenex.taxi.MyApplication;
import dk.zalbenex.taxi.database.DbAdapter;
import dk.zalbenex.taxi.status.AddressObject;

import java.util.List;
import java.util.Locale;

public abstract class LocationGuesser {
  /**
   * Shared empty result, with both location and address null.
   */
  private static final Guess  NullGuess = new Guess ( null, null );

  public static class Guess {
    public final Location      location;
    public final AddressObject address;
    private Guess ( final Location location, final AddressObject address ) {
      this.location = location; this.address = address;
    }
  }
  
  public static Guess updateLocation( DbAdapter mDbHelper, Location location ) {
    Location     cachedLocation;
    final float  cachedAccuracy;
    final float  thisAccuracy;
    final long   thisTimestamp;
    final long   cachedTimestamp;
    int          reqAccuracy;
    Location     useLocation;

    // Get previous location from DB
	  mDbHelper.open();
	  try {
	    // Accuracy drives every comparison below, so a fix without it is rejected before the cache
	    // is read.
	    if ( ! location.hasAccuracy ( ) ) {
	      Log.e ( "DEBUG", "Missing accuracy on location!" ); return NullGuess;
	    }
      
	    cachedLocation = mDbHelper.fetchLocationObject ( 1 );

	    // Check for recency and superiority of cached location. Default to new location 
	    useLocation = location; thisAccuracy = location.getAccuracy ( ); reqAccuracy = 24;
	    thisTimestamp   = location.getTime ( );
	    cachedTimestamp = cachedLocation.getTime ( );
	    // Example: a new fix at 50000 ms with 30 m accuracy and a cached fix at 45000 ms with 20
	    // m. The gap is 5000 ms, under 10000, and 20 < 30, so the cached fix is used and locks
	    // because 20 <= 70. A cached fix newer than the new one also passes this test.
	    if ( thisTimestamp - cachedTimestamp < 10000 ) {
	      if ( cachedLocation.hasAccuracy ( ) ) {
	        cachedAccuracy = cachedLocation.getAccuracy ( );
	        if ( cachedAccuracy < thisAccuracy ) {
	          useLocation = cachedLocation;
	          reqAccuracy = 70;
	        }
	      }
	    }

	    // Save new location as previous location if new location is the most accurate
	    if ( useLocation != cachedLocation ) {
	      mDbHelper.updateLocation ( 1, location );

	      // We are nearby a SNAP address!
	      AddressObject  addressObj = findNearbyFavourites( mDbHelper, useLocation );
	      if ( addressObj != null ) {
	        return new Guess ( useLocation, addressObj ); 
	      }
	    }

      // Lock location if accuracy is sufficient
	    if ( useLocation.getAccuracy ( ) <= reqAccuracy ) {
        Log.d ( "DEBUG", "-- debug -- location locked; Provider = " + useLocation.getProvider ( ) + "; Accuracy = " + useLocation.getAccuracy ( ) );

        return new Guess ( useLocation, null );
	    }
      
	    return NullGuess;
	  } finally {
		  mDbHelper.close();
	  }
	}

	/**
	 * Fetches addresses within 500 of the fix and keeps the closest one that has a favorite row
	 * and whose distance plus the fix accuracy is under 100 m. For example, 60 m distance with 30
	 * m accuracy gives 90 and qualifies, while 45 m accuracy gives 105 and does not. Returns null
	 * when none qualifies; a match also shows a toast with its distance.
	 */
	private static AddressObject findNearbyFavourites( DbAdapter db, Location location ) {
	  AddressObject selected = null;
	  db.open();
	  try {
	    float selected_distance = Float.MAX_VALUE;
	    float gps_accuracy      = location.getAccuracy();

	    List<AddressObject> obj_list = db.fetchAddressObjectList ( MyAddress.latLngOf ( location ), 500.0f );
	    for ( AddressObject obj : obj_list ) {
	      float distance = location.distanceTo ( obj.getAddress().location );
	      Log.d ( "DEBUG", "-- debug -- distance in metres between gps and cache location = " + obj.getId() + " : " + distance + " \u00b1 " + gps_accuracy + "m" );
	      if ( distance < selected_distance ) {
	        if ( distance + gps_accuracy < 100.0f ) {
	          if ( db.fetchFavoritObject ( obj.getId_str() ) != null ) {
	            selected = obj; selected_distance = distance;
	          }
	        }
	      }
	    }
	    if ( selected != null ) {
	      MyApplication.INSTANCE. longToast (
	          "id = " + selected.getId_str() + 
	          " : distance gps to SNAP address = " + String.format ( Locale.US, "%.2f \u00b1 %.2f", selected_distance, gps_accuracy ) + "m" );
	    }
	  } finally {
	    db.close();
	  }
	  return selected;
	}
}
