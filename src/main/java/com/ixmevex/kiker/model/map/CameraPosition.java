/*
 * A mutable camera target, zoom, tilt and bearing, with setters that can be chained. Builder()
 * asks MapFragmentHelper for a platform helper built from this position and keeps it.
 * getCameraPosition returns null until Builder() has run.
 */
package com.ixmevex.kiker.model.map;

public class CameraPosition {
	private MapFragmentHelper.CameraPositonHelper positionHelper;

	public LatLng target;
	public float zoom;
	public float tilt;
	public float bearing;

	/**
	 * Copies the four camera fields only. The helper is not copied, so the copy needs its own
	 * Builder() call.
	 */
	public CameraPosition(CameraPosition camera) {
		target = camera.target;
		zoom = camera.zoom;
		tilt = camera.tilt;
		bearing = camera.bearing;
	}

	public CameraPosition() {

	}

	final public CameraPosition zoom(float zoom) {
		this.zoom = zoom;
		return this;
	}

	final public CameraPosition tilt(float tilt) {
		this.tilt = tilt;
		return this;
	}

	final public CameraPosition bearing(float bearing) {
		this.bearing = bearing;
		return this;
	}

	public CameraPosition target(LatLng latLng) {
		target = latLng;
		return this;
	}

	public CameraPosition Builder(){
		positionHelper = MapFragmentHelper.BuilderCameraPosition(this);
		return this;
	}

	public MapFragmentHelper.CameraPositonHelper getCameraPosition() {
		return positionHelper;
	}

}
