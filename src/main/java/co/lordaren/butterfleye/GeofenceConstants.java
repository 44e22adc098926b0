/*
 * Holds the geofence intent keys, each prefixed with the package name, and the 50 m geofence
 * radius.
 */
package co.lordaren.butterfleye;

public class GeofenceConstants {

    private static final String PACKAGE_NAME = "co.lordaren.butterfleye";
    static final String INTENT_GEOFENCES = PACKAGE_NAME + ".INTENT_GEOFENCES";
    static final String TOKEN_KEY = PACKAGE_NAME + ".TOKEN_KEY";


    static final float GEOFENCE_RADIUS_IN_METERS = 50f;
}
