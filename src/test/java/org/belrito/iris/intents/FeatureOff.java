/*
 * Makes Resources.getBoolean report false for the one resource id held in the static id, and
 * answers every other id through the real Resources method. A test selects it as a shadow and sets
 * id before the activity starts.
 */
package org.belrito.iris.intents;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The app's resources with the feature switch named by id turned off. */
@Implements(Resources.class)
public class FeatureOff extends ShadowResources {

    public static int id;

    @RealObject
    private Resources real;

    @Implementation
    protected boolean getBoolean(int resId) {
        // The && short-circuits, so the real lookup never runs for the switched-off id.
        return resId != id && reflector(Real.class, real).getBoolean(resId);
    }

    @ForType(Resources.class)
    interface Real {
        @Direct
        boolean getBoolean(int id);
    }
}
