/*
 * Builder for location update settings whose setters write at once into a provider request made by
 * MapFragmentHelper's factory; each setter returns this for chaining.
 */
package com.ixmevex.kiker.model.map;

/** Map-neutral location request, written straight into the provider's options. */
public class LocationRequest {
    private final MapFragmentHelper.LocationRequestHelper request = MapFragmentHelper.BuilderLocationRequest();

    public LocationRequest setInterval(int millis) {
        request.setInterval(millis);
        return this;
    }

    public LocationRequest setFastestInterval(int millis) {
        request.setFastestInterval(millis);
        return this;
    }

    public LocationRequest setPriority(int priority) {
        request.setPriority(priority);
        return this;
    }

    /**
     * Exposes the underlying provider helper the setters wrote into.
     */
    public MapFragmentHelper.LocationRequestHelper getLocationRequest() {
        return request;
    }
}
