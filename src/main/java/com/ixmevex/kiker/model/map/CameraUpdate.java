/*
 * Holds a platform camera-update helper made by MapFragmentHelper. The two static factories are
 * the only way to set it, and getCameraUpdate returns it for the map to apply.
 */
package com.ixmevex.kiker.model.map;

public class CameraUpdate {

	private MapFragmentHelper.CameraUpdateHelper cameraUpdate;

	public static CameraUpdate newLatLngZoom(LatLng latLng, int zoom) {
		CameraUpdate cu = new CameraUpdate();
		cu.cameraUpdate = MapFragmentHelper.BuilderCameraUpdate(latLng,zoom);
		return cu;
	}



	public MapFragmentHelper.CameraUpdateHelper getCameraUpdate() {
		return cameraUpdate;
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		CameraUpdate cu = new CameraUpdate();
		cu.cameraUpdate = MapFragmentHelper.BuilderNewCameraUpdate(position);
		return cu;
	}

}
