/*
 * Holds the process-wide signal that collection has finished; tests swap in a fresh subject to
 * reset it.
 */
package com.obrinex.bemetrics;

import io.reactivex.subjects.BehaviorSubject;

public class BeMetrics {

    /**
     * Receives true once GeneralEventsParameters has collected every parameter; a later
     * subscriber still sees it.
     */
    static BehaviorSubject<Boolean> eventParamsInit = BehaviorSubject.create();
}
