/*
 * Copies location fixes into the controller's current visit latitude and longitude, but only when
 * the visit is editable. Call onResumeWithPermissions and onPause from the matching lifecycle
 * callbacks so tracking registered with LocationHelper starts and stops in pairs. When not
 * editable, both calls do nothing, and fixes arriving while no visit is set are dropped.
 */
package com.ralreren.utilities.helpers;

import android.content.Context;
import android.location.Location;

import com.ralreren.TheActivity;

public final class VisitLocationHelper extends LocationHelper.LocationUpdate
{
    private final TheActivity controller;
    private boolean editable;

    public VisitLocationHelper(final TheActivity controller, final boolean editable)
    {
        this.controller = controller;
        this.editable = editable;
    }

    public final void onResumeWithPermissions(final Context context)
    {
        if(editable)
            LocationHelper.startLocationTracking(context, this);
    }

    public final void onPause(final Context context)
    {
        if(editable)
            LocationHelper.stopLocationTracking(context, this);
    }

    @Override
    public final void onLocationUpdate(final Location location)
    {
        if(controller.visit == null)
            return;

        controller.visit.lat = location.getLatitude();
        controller.visit.lng = location.getLongitude();
    }
}
