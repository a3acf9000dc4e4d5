package dk.zalbenex.taxi.location;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import dk.pelvovia.Taxi.R;
import dk.pelvovia.common.MyAddress;
import dk.pelvovia.common.Taxi;
import dk.pelvovia.utility.MyBundle;
import dk.pelvovia.utility.MyGeocoder;
import dk.pelvovia.view.IconableTextView;
import dk.zalbenex.taxi.common.CommonFragment;
import dk.zalbenex.taxi.common.CommonUtilities;
import dk.zalbenex.taxi.status.AddressObject;
import dk.zalbenex.taxi.status.OrderObject;
import dk.zalbenex.taxi.status.StatusListObject;
import dk.zalbenex.taxi.status.StatusObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;

/**
 * Map screen on an osmdroid MapView, in one of two modes.
 * <ul>
 * <li>Choosing a position (the order screen's "map" address choice): a tap marks a position and
 * looks up its address. The confirm button returns it, the automatic button returns "0" (see
 * SelectLocationFragmentInterface).</li>
 * <li>Status mode (TabletLayout's right pane, and "show taxi" on the status screen): shows the
 * pickup address and the taxis of the running orders where their newest stored status reports
 * them. With a bookref only that order's taxi is shown. The DISPLAY_MESSAGE broadcast '\u221e'
 * chooses that order, '\u221a' (statuses changed) redraws the taxis.</li>
 * </ul>
 */
public class SelectLocationOpenStreetFragment extends CommonFragment implements SelectLocationFragmentInterface, MyGeocoder.OnAddressRetrieved
{
	/**
	 * True when the address being edited is found automatically (the order screen passes its
	 * automatic flag). Leaving without a choice then reports "0".
	 */
	private boolean mAutomaticAddress;
	/**
	 * The address the screen starts at; in status mode the pickup address that is shown.
	 */
	private MyAddress mAddress;
	private String mAddressId;
	private boolean mStatusMode;
	/**
	 * In status mode, the order whose taxi is shown; null shows the taxis of all running orders.
	 */
	private String mStatusBookref;
	/**
	 * Status mode without a bookref at the start: TabletLayout's pane, which shows the fixed
	 * pickup address, has no done button and follows changes of the fixed address.
	 */
	private boolean mShowsFixedAddress;

	private String mCurrentAddressId;
	private MyAddress mCurrentAddress;

	private View mRootView;
	private TextView mAddressText;
	private MapView mMapView;
	private Drawable mAddressIcon;
	private Marker mAddressMarker;
	private final ArrayList<Marker> mTaxiMarkers = new ArrayList<Marker>();

	/**
	 * @param multiAddressMode true when the address being edited is found automatically
	 * @param supplement unused; every caller passes ""
	 * @param address the address to start at, or in status mode the pickup address to show
	 * @param addressId the id the caller holds for the address ("", "0", "-1", a row id or null)
	 * @param statusMode show taxis instead of choosing a position
	 * @param statusBookref in status mode, the order whose taxi is shown; null for all
	 */
	public static SelectLocationOpenStreetFragment newInstance(boolean multiAddressMode, String supplement, MyAddress address,
			String addressId, boolean statusMode, String statusBookref)
	{
		SelectLocationOpenStreetFragment fragment = new SelectLocationOpenStreetFragment();
		fragment.mAutomaticAddress = multiAddressMode;
		fragment.mAddress = (address != null) ? new MyAddress(address) : new MyAddress();
		fragment.mAddressId = addressId;
		fragment.mStatusMode = statusMode;
		fragment.mStatusBookref = statusBookref;
		fragment.mShowsFixedAddress = statusMode && statusBookref == null;
		fragment.mCurrentAddressId = fragment.unchangedAddressId();
		fragment.mCurrentAddress = fragment.mAddress;
		return fragment;
	}

	/**
	 * The colour of the taxi of an order: every taxi has the same colour.
	 */
	public static int getDriverColour(String bookref)
	{
		return DRIVER_COLOUR;
	}

	// @see SelectLocationFragmentInterface
	@Override
	public String getCurrentAddressId()
	{
		return mCurrentAddressId;
	}

	// @see SelectLocationFragmentInterface
	@Override
	public MyAddress getCurrentAddress()
	{
		return mCurrentAddress;
	}

	// @see CommonFragment
	@Override
	public void onSaveOrRestoreInstanceState(MyBundle bundle)
	{
		mAutomaticAddress = bundle.val(mAutomaticAddress);
		mAddress = bundle.val(mAddress);
		mAddressId = bundle.val(mAddressId);
		mStatusMode = bundle.val(mStatusMode);
		mStatusBookref = bundle.val(mStatusBookref);
		mShowsFixedAddress = bundle.val(mShowsFixedAddress);
		mCurrentAddressId = bundle.val(mCurrentAddressId);
		mCurrentAddress = bundle.val(mCurrentAddress);
	}

	/* ================================================================================
	 *
	 * Override Methods - Fragment Code
	 *
	 * ================================================================================*/

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("DEBUG", "-- debug -- :: onCreateView() --> SelectLocationOpenStreetFragment");

		mRootView = inflater.inflate(R.layout.select_location_osm, container, false);
		mAddressText = (TextView)mRootView.findViewById(R.id.select_location_address);
		mMapView = (MapView)mRootView.findViewById(R.id.select_location_map);
		Button automaticButton = (Button)mRootView.findViewById(R.id.select_location_automatic_button);
		Button doneButton = (Button)mRootView.findViewById(R.id.select_location_done_button);

		mMapView.setClickable(true);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setMultiTouchControls(true);
		mMapView.setUseDataConnection(true);
		mMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);

		mAddressIcon = makeAddressIcon();

		if (mStatusMode)
		{
			automaticButton.setVisibility(View.GONE);
			if (mShowsFixedAddress)
				doneButton.setVisibility(View.GONE);
			else
				doneButton.setText(R.string.select_location_done);
		}
		else
		{
			// Taps that no marker takes choose a position.
			mMapView.getOverlays().add(new MapEventsOverlay(new MapEventsReceiver()
			{
				@Override
				public boolean singleTapConfirmedHelper(GeoPoint point)
				{
					handleMapTapped(point);
					return true;
				}

				@Override
				public boolean longPressHelper(GeoPoint point)
				{
					return false;
				}
			}));
			automaticButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					handleAutomaticButton();
				}
			});
		}
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// Unregistered in onDestroyView.
		getActivity().registerReceiver(mReceiver, new IntentFilter("dk.pelvovia.taxamidt.tab.hotel.DISPLAY_MESSAGE"));

		showAddress();
		zoomToFitAllMarkers();

		return mRootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (mMapView == null)
			return;
		mMapView.onResume();
		if (mStatusMode)
		{
			showTaxis();
			zoomToFitAllMarkers();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (mMapView != null)
			mMapView.onPause();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		getActivity().unregisterReceiver(mReceiver);

		if (mMapView != null)
			mMapView.onDetach();
		mMapView = null;
		mRootView = null;
		mAddressText = null;
		mAddressMarker = null;
		mTaxiMarkers.clear();
	}

	/* ================================================================================
	 *
	 * Custom Methods
	 *
	 * ================================================================================*/

	/**
	 * What leaving without a choice reports, so that the caller keeps the address it had: "0" for
	 * an automatic address, the id it passed when that is one, else "-1" with the address when
	 * that has a position.
	 */
	private String unchangedAddressId()
	{
		if (mAutomaticAddress)
			return "0";
		if (mAddressId != null && !mAddressId.equals("") && !mAddressId.equals("-1"))
			return mAddressId;
		if (geoPointOf(mAddress) != null)
			return "-1";
		return "0";
	}

	private void handleAutomaticButton()
	{
		Log.d("DEBUG", "-- debug -- :: handleAutomaticButton() --> SelectLocationOpenStreetFragment");

		mCurrentAddressId = "0";
		mCurrentAddress = new MyAddress();
		finish();
	}

	/**
	 * The tapped position becomes the choice at once, as a position without an address, and its
	 * address is looked up.
	 */
	private void handleMapTapped(GeoPoint point)
	{
		Log.d("DEBUG", "-- debug -- :: handleMapTapped(" + point + ") --> SelectLocationOpenStreetFragment");

		MyAddress position = new MyAddress();
		position.location = MyAddress.locationOf(point.getLatitude(), point.getLongitude());
		mCurrentAddressId = "-1";
		mCurrentAddress = position;
		showAddress();

		MyGeocoder.getAddress(getActivity(), _handler, this, new LatLng(point.getLatitude(), point.getLongitude()));
	}

	/**
	 * An address with a street within MAX_ADDRESS_DISTANCE_METERS of the tapped position is stored
	 * and becomes the choice by its row id. Any other one only names the tapped position, which
	 * stays the choice ("-1").
	 */
	@Override
	public void handleAddressRetrieved(Address address, double latitude, double longitude)
	{
		Log.d("DEBUG", "-- debug -- :: handleAddressRetrieved() --> SelectLocationOpenStreetFragment");

		// An answer after leaving, for an earlier tap, or for a choice made since, changes nothing.
		if (mMapView == null || !"-1".equals(mCurrentAddressId) || mCurrentAddress.location == null ||
			Math.abs(mCurrentAddress.location.getLatitude() - latitude) > 1e-6 ||
			Math.abs(mCurrentAddress.location.getLongitude() - longitude) > 1e-6)
			return;

		MyAddress found = new MyAddress(address);
		float[] meters = new float[1];
		if (address.hasLatitude() && address.hasLongitude())
			Location.distanceBetween(latitude, longitude, address.getLatitude(), address.getLongitude(), meters);
		if (!found.isEmpty() && address.hasLatitude() && address.hasLongitude() && meters[0] <= MAX_ADDRESS_DISTANCE_METERS)
		{
			mDbHelper.open();
			long id = mDbHelper.createAddressObject("", found);
			mDbHelper.close();
			mCurrentAddressId = String.valueOf(id);
		}
		else
		{
			found.location = MyAddress.locationOf(latitude, longitude);
		}
		mCurrentAddress = found;
		showAddress();
	}

	/**
	 * Puts the pin and the text of the shown address: the pickup address in status mode, else the
	 * current choice.
	 */
	private void showAddress()
	{
		MyAddress address = mStatusMode ? mAddress : mCurrentAddress;
		GeoPoint point = geoPointOf(address);

		if (mAddressMarker != null)
			mMapView.getOverlays().remove(mAddressMarker);
		mAddressMarker = null;
		if (point != null)
			mAddressMarker = addMarker(point, mAddressIcon);

		String text = "";
		if (address != null && !address.isEmpty())
			text = address.toFormattedString(getActivity(), ", ");
		else if (!mStatusMode && point != null)
			text = String.format(Locale.US, "%.5f, %.5f", point.getLatitude(), point.getLongitude());
		else if (!mStatusMode)
			text = getString(R.string.select_location_hint);
		mAddressText.setText(text);
		mAddressText.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);

		mMapView.invalidate();
	}

	/**
	 * Redraws the taxis of the running orders (or of mStatusBookref's order) whose newest stored
	 * status can be shown on the map and carries a position. OrderReply stores a vehicle's
	 * position in a status row as its data2 (latitude) and data3 (longitude).
	 */
	private void showTaxis()
	{
		for (Marker marker : mTaxiMarkers)
			mMapView.getOverlays().remove(marker);
		mTaxiMarkers.clear();

		mDbHelper.open();
		List<StatusListObject> list = mDbHelper.fetchStatusList();
		mDbHelper.close();

		for (StatusListObject item : list)
		{
			OrderObject order = item.getOrderObject();
			StatusObject status = item.getStatusObject();
			if (order == null || status == null || !status.getStatus_type().canShowOnMap)
				continue;
			String bookref = order.getOrderBookref();
			if (mStatusBookref != null && !mStatusBookref.equals(bookref))
				continue;
			Taxi taxi = taxiOf(status, bookref);
			if (taxi == null || taxi.getGeopoint() == null)
				continue;
			Log.d("DEBUG", "-- debug -- taxi " + status.getStatus_data1() + " of " + bookref + " at " + taxi.getGeopoint() + " :: showTaxis() --> SelectLocationOpenStreetFragment");
			mTaxiMarkers.add(addMarker(taxi.getGeopoint(), makeTaxiIcon(getDriverColour(bookref))));
		}
		mMapView.invalidate();
	}

	/**
	 * The taxi at the position a status row reports, or null when the row has none.
	 */
	private static Taxi taxiOf(StatusObject status, String bookref)
	{
		double latitude;
		double longitude;
		try
		{
			latitude = Double.parseDouble(status.getStatus_data2());
			longitude = Double.parseDouble(status.getStatus_data3());
		}
		catch (NullPointerException e)
		{
			return null;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		// Rows written without a position carry "0" in both.
		if ((latitude == 0 && longitude == 0) || Math.abs(latitude) > 90 || Math.abs(longitude) > 180)
			return null;
		return new Taxi(status.getStatus_data1(), bookref, latitude, longitude);
	}

	private void showFixedAddress()
	{
		mDbHelper.open();
		long id = mDbHelper.getConfigFixedAddressId();
		AddressObject fixed = (id != 0) ? mDbHelper.fetchOrderAddress(id) : null;
		mDbHelper.close();
		mAddress = (fixed != null) ? fixed.getAddress() : new MyAddress();
		showAddress();
	}

	/**
	 * Fits the map to the pin and the taxis. A single point is centred at DEFAULT_ZOOM_LEVEL; with
	 * none the map shows the last known or default location.
	 */
	private void zoomToFitAllMarkers()
	{
		if (mMapView == null)
			return;

		List<GeoPoint> points = new ArrayList<GeoPoint>();
		if (mAddressMarker != null)
			points.add(mAddressMarker.getPosition());
		for (Marker marker : mTaxiMarkers)
			points.add(marker.getPosition());

		if (points.isEmpty())
		{
			mMapView.getController().setZoom(NO_POSITION_ZOOM_LEVEL);
			mMapView.getController().setCenter(getDefaultGeoPoint());
		}
		else if (points.size() == 1)
		{
			mMapView.getController().setZoom(DEFAULT_ZOOM_LEVEL);
			mMapView.getController().setCenter(points.get(0));
		}
		else if (mMapView.isLayoutOccurred())
		{
			// A box can only be fitted once the map has a size.
			int border = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics()));
			mMapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(points), false, border, DEFAULT_ZOOM_LEVEL, null);
		}
	}

	/**
	 * The last stored location, or the default location when none is stored.
	 */
	private GeoPoint getDefaultGeoPoint()
	{
		mDbHelper.open();
		Location last = mDbHelper.fetchLocationObject(1L);
		mDbHelper.close();
		if (last != null && (last.getLatitude() != 0 || last.getLongitude() != 0))
			return new GeoPoint(last.getLatitude(), last.getLongitude());
		return new GeoPoint(Double.parseDouble(getString(R.string.location_default_latitude)),
				Double.parseDouble(getString(R.string.location_default_longitude)));
	}

	private static GeoPoint geoPointOf(MyAddress address)
	{
		if (address == null || address.location == null)
			return null;
		if (address.location.getLatitude() == 0 && address.location.getLongitude() == 0)
			return null;
		return new GeoPoint(address.location.getLatitude(), address.location.getLongitude());
	}

	private final CommonUtilities.CommonReceiver mReceiver = new CommonUtilities.CommonReceiver()
	{
		@Override
		public void onReceive(char code, String value)
		{
			if (!mStatusMode || mMapView == null)
				return;
			if (code == '\u221e')
			{
				// An order was opened on the status screen: show its taxi.
				mStatusBookref = value;
				showTaxis();
				zoomToFitAllMarkers();
			}
			else if (code == '\u221a')
			{
				// Statuses were stored or changed.
				showTaxis();
				zoomToFitAllMarkers();
			}
			else if (code == '\u00bf' && "\u00e5".equals(value) && mShowsFixedAddress)
			{
				// The fixed pickup address was changed in the settings.
				showFixedAddress();
				zoomToFitAllMarkers();
			}
		}
	};

	/*-------------------- markers -------------------*/

	private Marker addMarker(GeoPoint point, Drawable icon)
	{
		Marker marker = new Marker(mMapView);
		marker.setPosition(point);
		marker.setIcon(icon);
		marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
		marker.setInfoWindow(null);
		mMapView.getOverlays().add(marker);
		return marker;
	}

	/**
	 * The address pin: the location_pin glyph of the icon font, as on the cars map.
	 */
	private Drawable makeAddressIcon()
	{
		TypedValue pinsize = new TypedValue();
		getResources().getValue(R.dimen.icofont_location_pin_size, pinsize, true);

		IconableTextView view = new IconableTextView(getActivity());
		view.setIcon(R.string.icons, R.string.location_pin, pinsize.getFloat());
		view.setTextColor(ContextCompat.getColor(getActivity(), R.color.icon_accent));
		view.setIncludeFontPadding(false);
		return drawableOf(view, 0);
	}

	/**
	 * A taxi: the taxi glyph on a circle in the given colour, sized as on the cars map.
	 */
	private Drawable makeTaxiIcon(int colour)
	{
		TypedValue pinsize = new TypedValue();
		getResources().getValue(R.dimen.icofont_car_pin_size, pinsize, true);
		TypedValue padding = new TypedValue();
		getResources().getValue(R.dimen.icofont_car_pin_padding_factor, padding, true);
		float size = pinsize.getFloat();

		IconableTextView view = new IconableTextView(getActivity());
		view.setIcon(R.string.icons, R.string.taxi, size / padding.getFloat());
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER);
		view.setIncludeFontPadding(false);

		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(colour);
		circle.setStroke(2, ContextCompat.getColor(getActivity(), R.color.icon_taxi_border));
		view.setBackground(circle);

		return drawableOf(view, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics())));
	}

	/**
	 * Draws the view into a bitmap, size x size pixels, or its own size when size is 0.
	 */
	private Drawable drawableOf(View view, int size)
	{
		int spec = (size > 0) ? View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		int width = Math.max(1, view.getMeasuredWidth());
		int height = Math.max(1, view.getMeasuredHeight());
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return new BitmapDrawable(getResources(), bitmap);
	}

	/*--------------------    Private Variables    -------------------*/

	// Zoom for a single point, and the most that fitting several points zooms in.
	private static final int DEFAULT_ZOOM_LEVEL = 17;
	// Zoom when no position is known.
	private static final int NO_POSITION_ZOOM_LEVEL = 13;
	// Farthest a looked-up address may be from the tapped position and still be taken as its
	// address (the order screen uses the same limit for its own location).
	private static final float MAX_ADDRESS_DISTANCE_METERS = 200;

	// The colour of every taxi on the map (blue).
	private static final int DRIVER_COLOUR = 0xFF1565C0;
}
