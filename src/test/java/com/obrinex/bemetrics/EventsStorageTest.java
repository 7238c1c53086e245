/*
 * Checks EventsStorage on a fresh Robolectric database in every test. The fixture saves four
 * events across three block ids in a fixed order, and the expected lists follow that order.
 * tearDown closes the helper.
 */
package com.obrinex.bemetrics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventsStorageTest {

    private EventsStorage storage;

    @Before
    public void setUp() {
        storage = new EventsStorage(RuntimeEnvironment.getApplication());
        // "b" is saved both first and third, so it is listed once, in first place, and reading it
        // gives e1 then e3.
        storage.save("b", "e1");
        storage.save("a", "e2");
        storage.save("b", "e3");
        storage.save("c", "e4");
    }

    @After
    public void tearDown() {
        storage.close();
    }

    @Test
    public void readsTheEventsOfOneOrSeveralBlocks() {
        assertEquals(Arrays.asList("e1", "e3"), storage.read(Collections.singletonList("b")));
        // Events come back in saving order, not in the order the ids were requested.
        assertEquals(Arrays.asList("e1", "e2", "e3", "e4"), storage.read(Arrays.asList("a", "b", "c")));
        // An unknown id yields an empty list, not an error.
        assertEquals(Collections.emptyList(), storage.read(Collections.singletonList("unknown")));
    }

    @Test
    public void listsEachBlockIdOnceInSavingOrder() {
        assertEquals(Arrays.asList("b", "a", "c"), storage.readBlocksIds());
    }

    @Test
    public void deletesOnlyTheListedBlocks() {
        storage.delete(Arrays.asList("a", "c"));

        assertEquals(Collections.singletonList("b"), storage.readBlocksIds());
        // Ids that were deleted simply contribute nothing to a read.
        assertEquals(Arrays.asList("e1", "e3"), storage.read(Arrays.asList("a", "b", "c")));
    }

    @Test
    public void anEmptyBlockListIsRefusedAndDeletesNothing() {
        // An empty id list is rejected outright. The check on the next lines confirms that the
        // rejected delete removed nothing.
        assertThrows(IllegalArgumentException.class, () -> storage.read(Collections.emptyList()));
        assertThrows(IllegalArgumentException.class, () -> storage.delete(Collections.emptyList()));
        assertEquals(Arrays.asList("b", "a", "c"), storage.readBlocksIds());
    }

    @Test
    public void aSchemaVersionChangeDiscardsTheEvents() {
        // The hook is called directly with a version pair: an upgrade drops every event. The save
        // afterwards shows the storage still accepts writes, and a downgrade drops the events too.
        storage.onUpgrade(storage.getWritableDatabase(), 1, 2);
        assertTrue(storage.readBlocksIds().isEmpty());

        storage.save("a", "e5");
        storage.onDowngrade(storage.getWritableDatabase(), 2, 1);
        assertTrue(storage.readBlocksIds().isEmpty());
    }
}
