/*
 * Tests GeneralEventsParameters under Robolectric. Before each collection it resets the private
 * singleton and the init subject, so every getInstance collects again and no true left over from
 * an earlier test is seen. Each test sets device inputs through shadows, Settings and JVM
 * defaults, then waits for the signal before reading the getters. tearDown restores the JVM-wide
 * time zone and locale that some tests change.
 */
package com.obrinex.bemetrics;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obrinex.preferences.PreferenceStorage;

import io.reactivex.subjects.BehaviorSubject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeneralEventsParametersTest {

    /**
     * The default time zone and locale are captured when the test object is built, so that
     * tearDown can put back these process-wide defaults.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final TimeZone timeZone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() {
        newInstance();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(timeZone);
        Locale.setDefault(locale);
    }

    private static void newInstance() {
        // The singleton field is private, so it is cleared by reflection.
        ReflectionHelpers.setStaticField(GeneralEventsParameters.class, "instance", null);
        // A new subject is needed because a BehaviorSubject would replay the previous true to the
        // next waiter.
        BeMetrics.eventParamsInit = BehaviorSubject.create();
    }

    private GeneralEventsParameters collect() {
        final GeneralEventsParameters params = GeneralEventsParameters.getInstance(context);
        // getInstance alone is not waited on here. This blocks for up to ten seconds for the
        // signal and asserts that the value is true.
        assertTrue(BeMetrics.eventParamsInit.timeout(10, TimeUnit.SECONDS).blockingFirst());
        return params;
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void collectsTheDeviceParametersThenSignals() {
        Settings.Global.putString(context.getContentResolver(), Settings.Global.DEVICE_NAME, "Ann's phone");
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setManufacturer("Google");
        // Asia/Kolkata is UTC+5:30, so the offset is expected as 5.5: fractional hours in a float.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkOperatorName("Orange");

        final GeneralEventsParameters params = collect();

        // The private deviceName field is read by reflection and holds the Settings.Global
        // DEVICE_NAME value set above.
        assertEquals("Ann's phone", ReflectionHelpers.getField(params, "deviceName"));
        assertFalse(params.getDeviceId().isEmpty());
        assertEquals("Pixel 9", params.getModel());
        assertEquals("Google", params.getManufacture());
        assertEquals("android", params.getOS());
        assertEquals(Build.VERSION.RELEASE, params.getOSVersion());
        assertEquals("fr", params.getLocale());
        assertEquals("FR", params.getCountry());
        assertEquals(5.5f, params.getTimezoneOffset(), 0f);
        assertEquals("Asia/Kolkata", params.getTimezoneId());
        assertEquals(Resources.getSystem().getDisplayMetrics().widthPixels, params.getScreenWidth());
        assertEquals(Resources.getSystem().getDisplayMetrics().heightPixels, params.getScreenHeight());
        assertEquals(context.getPackageName(), params.getBundle());
        assertEquals("Orange", params.getCarrierName());
        // The manufacturer is not Amazon here, so the id must match the advertising-id client.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context).getId(), params.getGaidId());
    }

    @Test
    public void anUnsetDeviceNameFallsBackToTheSystemProperty() {
        // With no DEVICE_NAME setting, the name is expected from this system property, both from
        // the getter and in the field.
        ShadowSystemProperties.override("ro.product.device", "oriole");

        final GeneralEventsParameters params = collect();

        assertEquals("oriole", params.getDeviceName());
        assertEquals("oriole", ReflectionHelpers.getField(params, "deviceName"));
    }

    @Test
    public void keepsTheStoredDeviceIdAndReplacesAnEmptyOne() {
        final String first = collect().getDeviceId();
        newInstance();
        // A second collection must return the same id, as read back from preferences.
        assertEquals(first, collect().getDeviceId());

        // An empty id is stored under the same preference name and key that the collected id
        // persists under, and the next collection must replace it with a new, different id.
        PreferenceStorage.putString(context, "data_preference", "device_id_key", "");
        newInstance();
        final String replaced = collect().getDeviceId();
        assertFalse(replaced.isEmpty());
        assertNotEquals(first, replaced);
    }

    @Test
    public void anAmazonDeviceGivesItsAdvertisingIdUnlessTrackingIsLimited() {
        final ContentResolver cr = context.getContentResolver();
        // For an Amazon manufacturer, the id is expected from the Settings.Secure advertising_id
        // value rather than from the advertising-id client.
        ShadowBuild.setManufacturer("Amazon");
        Settings.Secure.putString(cr, "advertising_id", "amazon-ad-id");

        Settings.Secure.putInt(cr, "limit_ad_tracking", 0);
        assertEquals("amazon-ad-id", collect().getGaidId());

        // With limit_ad_tracking set to 1, a fixed id replaces the stored one. newInstance is
        // needed first because the singleton has already collected.
        Settings.Secure.putInt(cr, "limit_ad_tracking", 1);
        newInstance();
        assertEquals("00000000-0000-0000-0000-000000000000", collect().getGaidId());
    }

    @Test
    public void aFailingStepStopsTheCollectionWithoutTheSignal() {
        // Locale.ROOT has an empty language and country. Under it a collection step fails, and the
        // subject must hold no value at all, not even false.
        Locale.setDefault(Locale.ROOT);

        GeneralEventsParameters.getInstance(context);

        assertFalse(BeMetrics.eventParamsInit.hasValue());
    }

    @Test
    public void reportsTheActiveNetworkByItsLabel() {
        // getInstance runs first because the static getConnectionType takes no context of its own.
        GeneralEventsParameters.getInstance(context);
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Robolectric's default active network is mobile, which is reported as "wwan".
        assertEquals("wwan", GeneralEventsParameters.getConnectionType());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        assertEquals("wifi", GeneralEventsParameters.getConnectionType());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_BLUETOOTH));
        // Types other than wifi and mobile map to "unknown", and a null active network gives
        // "no_connection".
        assertEquals("unknown", GeneralEventsParameters.getConnectionType());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("no_connection", GeneralEventsParameters.getConnectionType());
    }

    private static NetworkInfo network(int type) {
        // Builds a connected, available NetworkInfo of the given type with subtype 0.
        return ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void reportsTheOrientation() {
        final GeneralEventsParameters params = GeneralEventsParameters.getInstance(context);

        assertEquals("portrait", params.getOrientation());
        // The orientation changes on the same instance, so it is read on each call rather than
        // fixed at collection.
        RuntimeEnvironment.setQualifiers("land");
        assertEquals("landscape", params.getOrientation());
    }

    @Test
    public void timeHelpersGiveTheCurrentTime() {
        final long before = System.currentTimeMillis();
        final long seconds = Long.parseLong(GeneralEventsParameters.getSystemTimeInSecondsString());
        final long millis = Long.parseLong(GeneralEventsParameters.getSystemTimeInMilliSecondsString());
        final long after = System.currentTimeMillis();

        // The seconds value is bounded by the surrounding millisecond reads divided by 1000, which
        // means it is truncated, not rounded.
        assertTrue(before / 1000 <= seconds && seconds <= after / 1000);
        assertTrue(before <= millis && millis <= after);
    }
}
