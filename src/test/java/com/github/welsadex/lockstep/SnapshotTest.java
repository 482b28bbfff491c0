/*
 * Checks that both managers survive Java serialization in the middle of a session. Each manager is
 * written to bytes and read back, and the copy must go on accepting packets and updating.
 */
package com.github.welsadex.lockstep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class SnapshotTest {
    
    @SuppressWarnings("unchecked")
    static <T> T readBack(T manager) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(manager);
        return (T) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
    
    @Test
    public void lockStepManagerGoesOnAfterReadBack() throws Exception {
        final LockStepManager<KeyState> a = LockStepManagerTest.manager("a");
        final LockStepManager<KeyState> b = LockStepManagerTest.manager("b");
        a.createPacket(950, new KeyState(1));
        a.processPacket(b.createPacket(950, new KeyState(2)));
        assertTrue(a.updateToTime(1000));
        
        final LockStepManager<KeyState> copy = readBack(a);
        // Packets created after the copy was taken are accepted, and the copy reaches 1050 with
        // b's keys 4.
        copy.createPacket(1000, new KeyState(1));
        copy.processPacket(b.createPacket(1000, new KeyState(4)));
        assertTrue(copy.updateToTime(1050));
        assertEquals(new KeyState(4), copy.getPayloads(1050).get("b"));
    }
    
    @Test
    public void backTrackManagerGoesOnAfterReadBack() throws Exception {
        final BackTrackManager<KeyState> a = BackTrackManagerTest.manager("a");
        final STPPacket[] fromB = BackTrackManagerTest.startSession(a);
        assertEquals(BackTrackManager.NO_ROLLBACK, a.updateToTime(1100));
        
        final BackTrackManager<KeyState> copy = readBack(a);
        copy.processPacket(fromB[2]);
        // The copy, last updated to 1100, answers fromB[2] by returning 1000, then replays from
        // 1000 to 1200 without further rollback.
        assertEquals(1000, copy.updateToTime(1200));
        assertEquals(BackTrackManager.NO_ROLLBACK, copy.updateToTime(1000));
        assertEquals(BackTrackManager.NO_ROLLBACK, copy.updateToTime(1200));
        assertEquals(new KeyState(1), copy.getPayloads(1200).get("b"));
    }
}
