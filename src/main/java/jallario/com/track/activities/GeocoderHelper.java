package jallario.com.track.activities;

/**
 * Names the geocoding client: Dashboard_MapView uses this class's name as its user agent.
 */
public class GeocoderHelper {
}
