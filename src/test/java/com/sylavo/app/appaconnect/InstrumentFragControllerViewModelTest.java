/*
 * Plain unit tests, without Robolectric, of the model holding the addresses being recorded by app
 * and the shown messages: duplicate adds are refused and removals of absent entries change
 * nothing.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The recording set and message list that the instruments screen keeps across recreation. */
public class InstrumentFragControllerViewModelTest {

    @Test
    public void recordingSetHoldsEachAddressOnce() {
        InstrumentFragControllerViewModel model = new InstrumentFragControllerViewModel();
        assertTrue(model.addRecordByApp("A"));
        assertFalse(model.addRecordByApp("A"));
        assertTrue(model.addRecordByApp("B"));
        assertEquals(2, model.getRecordByAppCount());
        model.removeRecordByApp("A");
        // Removing an address that was never added is a no-op and leaves the count at 1.
        model.removeRecordByApp("C");
        assertEquals("B", model.getRecordByAppIterator().next());
        assertEquals(1, model.getRecordByAppCount());
    }

    @Test
    public void messagesMatchByResourceIdNotPosition() {
        InstrumentFragControllerViewModel model = new InstrumentFragControllerViewModel();
        assertTrue(model.addMessage(2000));
        assertFalse(model.addMessage(2000));
        assertTrue(model.addMessage(1));
        // Messages are looked up by resource id: removeMessage(1) drops the entry with id 1, and a
        // second call finds nothing.
        assertTrue(model.removeMessage(1));
        assertFalse(model.removeMessage(1));
        assertTrue(model.isMessageShown(2000));
    }
}
