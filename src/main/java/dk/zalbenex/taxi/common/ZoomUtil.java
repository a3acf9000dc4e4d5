package dk.zalbenex.taxi.common;

import android.util.TypedValue;
import android.view.View;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;

/**
 * Fits a map to a box of points.
 */
public final class ZoomUtil {

	/**
	 * Zoom used when the box is a single point, where fitting would zoom in all the way.
	 */
	private static final double SINGLE_POINT_ZOOM = 16.0;
	/**
	 * Room kept around the box, so markers on its edge are fully visible.
	 */
	private static final int BORDER_DP = 40;

	private ZoomUtil() {
	}

	/**
	 * Zooms and centres the map so the whole box is visible. Before the map's first layout its size
	 * is unknown, so the zoom waits for that layout.
	 */
	public static void zoomToBoundingBox(final MapView map, final BoundingBox box) {
		if (map == null || box == null) {
			return;
		}
		if (!map.isLayoutOccurred()) {
			map.addOnFirstLayoutListener(new MapView.OnFirstLayoutListener() {
				@Override
				public void onFirstLayout(View v, int left, int top, int right, int bottom) {
					zoomToBoundingBox(map, box);
				}
			});
			return;
		}
		if (box.getLatitudeSpan() == 0 && box.getLongitudeSpan() == 0) {
			map.getController().setZoom(Math.min(SINGLE_POINT_ZOOM, map.getMaxZoomLevel()));
			map.getController().setCenter(box.getCenterWithDateLine());
			return;
		}
		int border = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BORDER_DP,
				map.getResources().getDisplayMetrics()));
		map.zoomToBoundingBox(box, false, border);
	}
}
