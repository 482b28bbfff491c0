/*
 * Tests the rollback manager from player a's side. Helpers build managers that know players a and
 * b, play a short session in which b's later packets are held back, and report whether
 * updateToTime throws. The tests then deliver those packets late and check three things: when
 * updateToTime returns a rollback time instead of NO_ROLLBACK, how a silent peer is handled, and
 * that update times may not go backward.
 */
package com.github.welsadex.lockstep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BackTrackManagerTest {
    
    /**
     * Every manager registers both players, whatever its own id, so packets created by one are
     * accepted by the other.
     */
    static BackTrackManager<KeyState> manager(String id) {
        final BackTrackManager<KeyState> manager = new BackTrackManager<KeyState>(id, KeyState.class);
        manager.addPlayer("a");
        manager.addPlayer("b");
        return manager;
    }
    
    /**
     * a and b both stamp 1000 and 1100 with keys 0; b then stamps 1200 and 1300 with keys 1. a
     * gets only b's first packet and is consistent at 1000; the rest of b's packets are returned.
     */
    static STPPacket[] startSession(BackTrackManager<KeyState> a) {
        final BackTrackManager<KeyState> b = manager("b");
        // Of b's packets, only this first one reaches a now; the packets created below are
        // returned to the caller to deliver late.
        a.processPacket(b.createPacket(900, new KeyState(0)));
        final STPPacket[] fromB = {
            b.createPacket(1000, new KeyState(0)),
            b.createPacket(1100, new KeyState(1)),
            b.createPacket(1200, new KeyState(1))};
        for (int time = 900; time <= 1200; time += 100) {
            a.createPacket(time, new KeyState(0));
        }
        assertEquals(BackTrackManager.NO_ROLLBACK, a.updateToTime(1000));
        assertTrue(a.isConsistent());
        return fromB;
    }
    
    /**
     * Any RuntimeException counts as a refusal; a normal return with any value counts as
     * acceptance.
     */
    static boolean throwsOn(BackTrackManager<KeyState> manager, int time) {
        try {
            manager.updateToTime(time);
            return false;
        } catch (RuntimeException e) {
            return true;
        }
    }
    
    @Test
    public void lateInputRollsBackOnlyWhenItDiffers() throws Exception {
        final BackTrackManager<KeyState> a = manager("a");
        final STPPacket[] fromB = startSession(a);
        
        // Lacking b's input past its first packet, the update to 1100 still goes ahead, but a is
        // no longer consistent, and its last consistent time stays at 1000.
        assertEquals(BackTrackManager.NO_ROLLBACK, a.updateToTime(1100));
        assertFalse(a.isConsistent());
        assertEquals(1000, a.getLastConsistentTime());
        // This late packet carries keys 0, which agree with what a already ran with, so the next
        // update needs no rollback and a is consistent again.
        a.processPacket(fromB[0]);
        assertEquals(BackTrackManager.NO_ROLLBACK, a.updateToTime(1100));
        assertTrue(a.isConsistent());
        
        assertEquals(BackTrackManager.NO_ROLLBACK, a.updateToTime(1200));
        // With nothing from b past its first two packets, b's payload at 1200 is reported as keys
        // 0.
        assertEquals(new KeyState(0), a.getPayloads(1200).get("b"));
        a.processPacket(fromB[2]);
        // fromB[2] carries b's keys 1, which differ from what a ran with, so the update returns
        // the rollback time 1100 instead of NO_ROLLBACK.
        assertEquals(1100, a.updateToTime(1300));
        // After a rollback to 1100, a request for 1200 is refused, while the call at 1100 just
        // below is accepted.
        assertTrue(throwsOn(a, 1200));
        
        // The replay from the rollback time runs with b's new input.
        assertEquals(BackTrackManager.NO_ROLLBACK, a.updateToTime(1100));
        assertEquals(BackTrackManager.NO_ROLLBACK, a.updateToTime(1200));
        assertTrue(a.isConsistent());
        assertEquals(new KeyState(0), a.getPayloads(1100).get("b"));
        assertEquals(new KeyState(1), a.getPayloads(1200).get("b"));
    }
    
    @Test
    public void peerSilentPastTheGracePeriodIsNoConflict() throws Exception {
        final BackTrackManager<KeyState> a = manager("a");
        a.createPacket(900, new KeyState(0));
        a.createPacket(1000, new KeyState(0));
        assertEquals(BackTrackManager.NO_ROLLBACK, a.updateToTime(1000));
        // With no packet from b at all, a still advances without rollback, but it is inconsistent
        // and has no payloads to give for 1016.
        assertEquals(BackTrackManager.NO_ROLLBACK, a.updateToTime(1016));
        assertFalse(a.isConsistent());
        assertNull(a.getPayloads(1016));
        
        final BackTrackManager<KeyState> b = manager("b");
        b.createPacket(900, new KeyState(0));
        // processPacket blocks while another thread holds the manager's monitor, so it locks on
        // the manager itself; once the monitor is free, the packet is applied.
        assertTrue(LockStepManagerTest.waitsForLock(a, () -> a.processPacket(b.createPacket(1000, new KeyState(0)))));
        // Although b's input arrives after a has passed 1016, the update to 1032 returns
        // NO_ROLLBACK and a is consistent again.
        assertEquals(BackTrackManager.NO_ROLLBACK, a.updateToTime(1032));
        assertTrue(a.isConsistent());
    }
    
    @Test
    public void updateTimesMustBeMonotonic() {
        final BackTrackManager<KeyState> a = manager("a");
        startSession(a);
        // After the session reached 1000, a request for 999 throws, but repeating 1000 is
        // accepted, so equal times count as monotonic.
        assertTrue(throwsOn(a, 999));
        assertFalse(throwsOn(a, 1000));
    }
}
