/*
 * Finds a two-letter country code for the device and caches it for the process. The SIM country is
 * tried first, then the country of a reverse-geocoded coarse last-known location, then the
 * configuration locale. lastKnownLocation picks the best enabled low-power provider for the given
 * accuracy level and returns that provider's cached fix without requesting a new one.
 */
package app.device;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.Locale;

public class CountryResolver {
    /**
     * Cached result of getCountryCode2; once it is non-null it is returned without repeating any
     * lookup.
     */
    private static String countryCode;

    public static final Location lastKnownLocation(Context context, int level) {
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(level);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        String providerName = locationManager.getBestProvider(criteria, true);
        return locationManager.getLastKnownLocation(providerName);
    }

    public static final String getCountryCode2(Context context) {
        if (countryCode == null) {
            Locale locale = context.getResources().getConfiguration().locale;
            try {
                TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                countryCode = manager.getSimCountryIso().toUpperCase(Locale.US);
            } catch (Exception ex) { }
            // An empty SIM code, as on a device without a SIM, fails the length check and moves on
            // to the location lookup.
            if (countryCode == null || countryCode.length() < 2) {
                try {
                    Location coarseLocation = lastKnownLocation(context, Criteria.ACCURACY_COARSE);
                    if (coarseLocation != null) {
                        Geocoder geocoder = new Geocoder(context, locale);
                        // Up to five addresses are requested, but only the first one's country
                        // code is used.
                        List<Address> addresses = geocoder.getFromLocation(coarseLocation.getLatitude(), coarseLocation.getLongitude(), 5);
                        if (addresses.size() > 0) {
                            countryCode = addresses.get(0).getCountryCode();
                            addresses.clear();
                        }
                    }
                } catch (Exception ex) { }
            }
            if (countryCode == null || countryCode.length() < 2) {
                // The locale's country is used as it stands; "US" is chosen only when no locale is
                // available.
                countryCode = locale != null && locale.getCountry() != null ? locale.getCountry() : "US";
            }
        }

        return countryCode;
    }
}
