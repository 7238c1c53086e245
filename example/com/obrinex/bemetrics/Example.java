/*
 * Runs the library's start-up against a Robolectric application and prints the results. It first
 * gets the parameter singleton, then blocks until the init signal arrives, and only then reads the
 * collected device values. It then saves events into EventsStorage under block ids, reads them
 * back, deletes one block and closes the storage.
 */
package com.obrinex.bemetrics;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The library's start, as an app uses it, with Robolectric as the Android host:
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        final Context context = RuntimeEnvironment.getApplication();

        final GeneralEventsParameters params = GeneralEventsParameters.getInstance(context);
        // Because eventParamsInit is a BehaviorSubject, a true sent before this subscription is
        // still seen. The timeout makes the run fail after ten seconds instead of hanging if no
        // value ever comes.
        BeMetrics.eventParamsInit.timeout(10, TimeUnit.SECONDS).blockingFirst();

        System.out.println("device id:       " + params.getDeviceId());
        System.out.println("model:           " + params.getModel());
        System.out.println("manufacturer:    " + params.getManufacture());
        System.out.println("os:              " + params.getOS() + " " + params.getOSVersion());
        System.out.println("locale:          " + params.getLocale());
        System.out.println("country:         " + params.getCountry());
        System.out.println("timezone:        " + params.getTimezoneOffset() + " h, " + params.getTimezoneId());
        // getConnectionType is static and takes no context, so it is called on the class rather
        // than on params.
        System.out.println("connection:      " + GeneralEventsParameters.getConnectionType());
        System.out.println("orientation:     " + params.getOrientation());
        System.out.println("screen:          " + params.getScreenWidth() + "x" + params.getScreenHeight());
        System.out.println("bundle:          " + params.getBundle());
        System.out.println("carrier:         " + params.getCarrierName());
        System.out.println("advertising id:  " + params.getGaidId());

        final EventsStorage storage = new EventsStorage(context);
        // block-1 gets two events, so reading it returns both, in the order they were saved.
        storage.save("block-1", "{\"event\":\"app_start\"}");
        storage.save("block-1", "{\"event\":\"screen_view\"}");
        storage.save("block-2", "{\"event\":\"purchase\"}");
        storage.save("block-3", "{\"event\":\"app_stop\"}");

        System.out.println("blocks:          " + storage.readBlocksIds());
        System.out.println("block-1:         " + storage.read(Collections.singletonList("block-1")));
        System.out.println("block-2, 3:      " + storage.read(Arrays.asList("block-2", "block-3")));
        // Deleting a block removes all of its events, so the next listing shows only block-2 and
        // block-3.
        storage.delete(Collections.singletonList("block-1"));
        System.out.println("after delete:    " + storage.readBlocksIds());
        // EventsStorage is a database helper (it has getWritableDatabase), and close releases its
        // database.
        storage.close();
    }
}
