/*
 * Gathers device, locale, network, screen and advertising-ID attributes into one lazily created
 * instance whose getters supply shared event parameters. getInstance saves the newest context in a
 * static field and builds the instance on the first call. The constructor runs an RxJava chain
 * that fills most fields synchronously, then moves to a new thread to look up the advertising ID
 * and carrier name, and finally emits true on BeMetrics.eventParamsInit. Connection type,
 * orientation and country are read through the static context, so they depend on the context
 * passed most recently.
 */
package com.obrinex.bemetrics;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.utils.Logger;
import com.obrinex.utils.Strings;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The Disposable returned by subscribe in the constructor is discarded, which is what this lint
 * suppression covers.
 */
@SuppressLint("CheckResult")
class GeneralEventsParameters {

    static final String TAG = "bemetrics-di";
    /**
     * Returned by the Amazon lookup in place of an advertising ID when the limit_ad_tracking
     * setting is non-zero.
     */
    private static final String ERR_ID
            = "00000000-0000-0000-0000-000000000000";

    /**
     * Overwritten on every getInstance call, even after the instance exists, and read by
     * getConnectionType, getOrientation and getDeviceLocale.
     */
    private static Context context;
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * published reference.
     */
    private static volatile GeneralEventsParameters instance;

    /**
     * Set only by getGoogleAdvertId from the ad info; the Amazon path leaves it unchanged.
     */
    private boolean limitAdTrackingEnabled;

    private String deviceId;
    private String gaid;
    private String model;
    private String manufacture;
    private String osVersion;
    private String locale;

    private String country;
    private String connectionType;
    private int width;
    private int height;
    private String bundle;
    private String deviceName;
    private float timezoneOffset;
    private String carrierName;
    private String timezoneId;

    public static GeneralEventsParameters getInstance(Context appContext) {

        // Stored before the null check so later live lookups use the latest context, not the one
        // from the first call.
        context = appContext;

        if (instance == null) {
            synchronized (GeneralEventsParameters.class) {
                if (instance == null) {
                    instance = new GeneralEventsParameters(appContext);
                }
            }
        }
        return instance;
    }

    public static long getSystemTimeInSeconds() {
        // Integer division truncates, so 1,999 ms gives 1 second.
        return System.currentTimeMillis() / 1000;
    }

    public static String getSystemTimeInSecondsString(){
        return String.valueOf(getSystemTimeInSeconds());
    }

    public static long getSystemTimeInMilliSeconds(){
        return System.currentTimeMillis();
    }
    public static String getSystemTimeInMilliSecondsString(){
        return String.valueOf(getSystemTimeInMilliSeconds());
    }

    private GeneralEventsParameters(Context appContext) {

        // On API 17 and above the user-visible device name comes from Settings.Global; older
        // releases, or any exception, fall back to the ro.product.device system property.
        Observable<String> deviceNameString = Observable
                .just(appContext)
                .map(context -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        return Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
                    } else {
                        return getDeviceName();
                    }
                }).onErrorReturn(throwable -> getDeviceName());

        // Everything up to flatMap runs on the calling thread, so those fields are set before
        // getInstance returns, while gaid and carrierName are filled later on a new thread.
        // manufacture must be assigned before flatMap, because getAdvertId checks it for "Amazon".
        // The locale keeps only its first two characters, e.g. "en_US" becomes "en". Any exception
        // in the chain is only logged, and eventParamsInit then never receives true.
        deviceNameString
                .doOnNext(name -> deviceName = name)
                .doOnNext(device -> deviceId = getAndroidId(appContext))
                .doOnNext(device -> model = Build.MODEL)
                .doOnNext(device -> manufacture = Build.MANUFACTURER)
                .doOnNext(device -> osVersion = Build.VERSION.RELEASE)
                .doOnNext(device -> locale = Locale.getDefault().toString().substring(0, 2))
                .doOnNext(device -> timezoneOffset = getDeviceTimeZoneOffset())
                .doOnNext(device -> timezoneId = getDeviceTimeZoneId())
                .doOnNext(device -> country = getDeviceLocale())
                .doOnNext(device -> connectionType = getConnectionType())
                .doOnNext(device -> width = Resources.getSystem().getDisplayMetrics().widthPixels)
                .doOnNext(device -> height = Resources.getSystem().getDisplayMetrics().heightPixels)
                .doOnNext(device -> bundle = appContext.getPackageName())
                .flatMap(device -> getAdvertIdObservable(appContext))
                .doOnNext(id -> gaid = id)
                .map(adv -> (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE))
                .doOnNext(tm -> carrierName = tm.getNetworkOperatorName())
                .subscribe(tm -> BeMetrics.eventParamsInit.onNext(true),
                        throwable -> Logger.e(TAG, "error", throwable));

    }


    /**
     * A missing ConnectivityManager or no active network throws inside the try, which leaves
     * connType at -1 and reports "no_connection"; network types other than the three listed report
     * "unknown".
     */
    public static String getConnectionType() {

        int connType = -1;
        try {
            ConnectivityManager connManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork
                    = connManager.getActiveNetworkInfo();

            connType = activeNetwork.getType();
        } catch (Exception e) {
            Log.d(TAG,"",e);
        }

        ConnectionType type;

        switch (connType) {
            case ConnectivityManager.TYPE_MOBILE:
                type = ConnectionType.mobile;
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                type = ConnectionType.ethernet;
                break;
            case ConnectivityManager.TYPE_WIFI:
                type = ConnectionType.wifi;
                break;
            case -1: // no active network
                type = ConnectionType.no_connection;
                break;

            default:
                type = ConnectionType.unknown;
        }
        return type.name;
    }

    /**
     * Maps each case to the string sent as the connection type, so mobile data is reported as
     * "wwan" rather than by its constant name.
     */
    private enum ConnectionType {
        wifi("wifi"),
        mobile("wwan"),
        ethernet("ethernet"),
        no_connection("no_connection"),
        unknown("unknown");

        ConnectionType(String connType) {
            name = connType;
        }

        String name;
    }

    /**
     * Calls the hidden static SystemProperties.get through reflection, so the Object receiver
     * passed to invoke is ignored. Returns "" if the lookup fails or yields null.
     */
    public String getDeviceName() {

        String propValue = "";

        try {
            Class<?> systemProps = Class.forName("android.os.SystemProperties");
            final Method getMethod = systemProps.getMethod("get", new Class<?>[]{String.class});
            Object value = getMethod.invoke(new Object(), "ro.product.device");
            propValue = value == null ? "" : (String) value;
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return propValue;
    }


    public String getDeviceId() {
        return deviceId;
    }

    public String getGaidId() {
        return gaid;
    }

    public String getModel() {
        return model;
    }

    public String getManufacture() {
        return manufacture;
    }

    public String getOS() {
        return "android";
    }

    public String getOSVersion() {
        return osVersion;
    }

    public String getLocale() {
        return locale;
    }

    public float getTimezoneOffset() {
        return timezoneOffset;
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public String getCountry() {
        return country;
    }

    public String getCarrierName() {
        return carrierName;
    }

    /**
     * Lowercase constant names are returned directly through toString as the reported orientation.
     */
    private enum Orientation {portrait, landscape, square, undefined}

    public String getOrientation() {
        Orientation type;
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                type = Orientation.landscape;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                type = Orientation.portrait;
                break;
            case Configuration.ORIENTATION_SQUARE:
                type = Orientation.square;
                break;
            // Unknown values fall through into the undefined case rather than leaving type
            // unassigned.
            default:
            case Configuration.ORIENTATION_UNDEFINED:
                type = Orientation.undefined;
        }
        return type.toString();
    }

    /**
     * Not the platform Android ID. A random UUID is generated on the first run and saved under
     * "device_id_key" in "data_preference", and every later call returns that saved value.
     */
    private String getAndroidId(Context context) {
        String id =
                PreferenceStorage.getString(context, "data_preference", "device_id_key");

        if (Strings.isStringEmptyOrNull(id)) {
            id = UUID.randomUUID().toString();
            PreferenceStorage
                    .putString(context, "data_preference", "device_id_key", id);
        }

        return id;
    }

    /**
     * observeOn moves the map and everything downstream of it, including the carrier lookup in the
     * constructor, onto a fresh thread, so the blocking advertising-ID query does not run on the
     * caller's thread.
     */
    private Observable<String> getAdvertIdObservable(Context context) {
        return Observable.just("")
                .observeOn(Schedulers.newThread())
                .map(emptyString -> getAdvertId(context))
                .doOnNext(gaid -> this.gaid = gaid);

    }

    private String getAdvertId(Context context) {
        // The manufacturer must match "Amazon" exactly, including case; every other device goes
        // through Google Play services.
        return "Amazon".equals(getManufacture())
                ? getAmazonAdvertId(context)
                : getGoogleAdvertId(context);
    }

    private String getAmazonAdvertId(Context context) {
        ContentResolver cr = context.getContentResolver();
        // A limit_ad_tracking value of 0 allows the stored advertising_id to be returned; any
        // other value gives ERR_ID.
        return Settings.Secure.getInt(cr, "limit_ad_tracking", 0) == 0
                ? Settings.Secure.getString(cr, "advertising_id")
                : ERR_ID;
    }

    /**
     * Reflection lets this compile and run without a Play services dependency. If the class, a
     * method or the call is unavailable, the exception is printed and "" is returned.
     */
    private String getGoogleAdvertId(Context context) {
        String gaid = "";
        try {
            Class<?> advertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            Method getAdvertisingIdInfo = advertisingIdClient.getMethod("getAdvertisingIdInfo", Context.class);
            Object/*AdvertisingIdClient.Info*/ adInfo = getAdvertisingIdInfo.invoke(null, context);

            Method isLimitedTrackingEnabled = adInfo.getClass().getMethod("isLimitAdTrackingEnabled");
            Boolean limitedTrackingEnabled = (Boolean) isLimitedTrackingEnabled.invoke(adInfo);

            // A null result is treated as tracking not limited.
            limitAdTrackingEnabled = limitedTrackingEnabled != null && limitedTrackingEnabled;

            Method getId = adInfo.getClass().getMethod("getId");
            gaid = (String) getId.invoke(adInfo);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return gaid;
    }


    private float getDeviceTimeZoneOffset() {
        // Converts the current millisecond offset, daylight saving included, to hours. For
        // example, +5:30 is 19,800,000 ms, which gives 5.5.
        return TimeZone.getDefault().getOffset(new Date().getTime()) / (60f * 60f * 1000f);
    }

    private String getDeviceTimeZoneId() {
        TimeZone tz = TimeZone.getDefault();
        return tz == null ? null : tz.getID();
    }

    /**
     * Uses the first entry of the locale list on API 24 and above, and the single legacy locale
     * before that. The result is the region code, which may be empty when the locale has no
     * country.
     */
    private String getDeviceLocale() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? context.getResources().getConfiguration().getLocales().get(0).getCountry()
                : context.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * Width and height are captured once at construction from the system display metrics, so they
     * reflect the orientation at that moment.
     */
    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public String getBundle(){
        return bundle;
    }

}
