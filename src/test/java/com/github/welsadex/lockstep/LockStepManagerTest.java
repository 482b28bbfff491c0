/*
 * Tests the lockstep manager, which holds back an update until it has input from every player for
 * that time. Helpers build two-player managers, read a packet's stamped time, and check that
 * processPacket blocks on the manager's monitor. The tests cover stalling and resuming, the
 * payloads returned for a time, and how the lead added to stamps rises after a stall and falls
 * over stall-free updates.
 */
package com.github.welsadex.lockstep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class LockStepManagerTest {
    
    static LockStepManager<KeyState> manager(String id) {
        final LockStepManager<KeyState> manager = new LockStepManager<KeyState>(id, KeyState.class);
        manager.addPlayer("a");
        manager.addPlayer("b");
        return manager;
    }
    
    static int stamp(STPPacket packet) {
        // A packet's stamp is the time of its last payload, the newest input it carries; an empty
        // payload list makes this throw.
        return packet.payloads.get(packet.payloads.size() - 1).time;
    }
    
    /**
     * True if run, started while this thread holds lock (as updateToTime does), waits for it.
     */
    static boolean waitsForLock(Object lock, Runnable run) throws InterruptedException {
        final Thread network = new Thread(run);
        final boolean blocked;
        // The helper thread starts while this thread holds the monitor, so any attempt by run to
        // take that monitor must block.
        synchronized (lock) {
            network.start();
            // The loop spins until the helper either blocks or finishes; if run never needs the
            // monitor, the thread dies and the result is false.
            while (network.isAlive() && network.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            blocked = network.getState() == Thread.State.BLOCKED;
        }
        // Joining after the monitor is released lets run finish, so its effect is in place before
        // the caller continues.
        network.join();
        return blocked;
    }
    
    @Test
    public void incomingPacketWaitsForARunningUpdate() throws Exception {
        final LockStepManager<KeyState> a = manager("a");
        final STPPacket fromB = manager("b").createPacket(950, new KeyState(2));
        assertTrue(waitsForLock(a, () -> a.processPacket(fromB)));
        a.createPacket(950, new KeyState(1));
        // The packet delivered on the other thread was applied: with a's own input added, the
        // update to 1000 goes through.
        assertTrue(a.updateToTime(1000));
    }
    
    @Test
    public void stallsUntilThePeersInputArrivesThenGivesBothPayloads() throws Exception {
        final LockStepManager<KeyState> a = manager("a");
        final LockStepManager<KeyState> b = manager("b");
        final STPPacket fromA = a.createPacket(950, new KeyState(1));
        // createPacket(950) stamps the input for 1000, 50 ms after the time it was given.
        assertEquals(1000, stamp(fromA));
        a.processPacket(b.createPacket(950, new KeyState(2)));
        
        assertTrue(a.updateToTime(1000));
        // b holds its own input but none from a, so its update returns false until fromA arrives.
        assertFalse(b.updateToTime(1000));
        b.processPacket(fromA);
        assertTrue(b.updateToTime(1000));
        
        // No payloads exist for 999, a time at which no input was stamped.
        assertNull(b.getPayloads(999));
        final Map<String, KeyState> payloads = b.getPayloads(1000);
        assertEquals(new KeyState(1), payloads.get("a"));
        assertEquals(new KeyState(2), payloads.get("b"));
    }
    
    @Test
    public void stallRaisesTheLeadTimeAndStallFreeUpdatesLowerIt() throws Exception {
        final LockStepManager<KeyState> a = manager("a");
        final LockStepManager<KeyState> b = manager("b");
        a.createPacket(950, new KeyState(0));
        final STPPacket fromB = b.createPacket(950, new KeyState(0));
        
        assertFalse(a.updateToTime(1000));
        // The 60 ms wait between the stall and the successful update is what raises a's latency
        // estimate.
        Thread.sleep(60);
        a.processPacket(fromB);
        assertTrue(a.updateToTime(1000));
        
        final STPPacket next = a.createPacket(1000, new KeyState(0));
        final int raised = next.latencyEstimateMs;
        // The raised estimate depends on the measured wait, so only a loose range is checked.
        assertTrue(raised >= 80 && raised <= 200);
        assertEquals(1000 + raised, stamp(next));
        b.processPacket(next);
        // After taking in a's packet, b stamps its own input with the same raised lead, so 1016
        // becomes 1016 plus raised.
        assertEquals(1016 + raised, stamp(b.createPacket(1016, new KeyState(0))));
        
        for (int i = 0; i < 60; i++) {
            assertTrue(a.updateToTime(1000));
        }
        // Each stall-free update lowers the estimate, and 60 of them remove a tenth, in integer
        // division: 150 falls to 135.
        assertEquals(raised - raised / 10, a.playerInputMap.get("a").latencyEstimateMs);
        for (int i = 0; i < 60 * 20; i++) {
            a.updateToTime(1000);
        }
        // After 1200 more updates, the estimate has bottomed out at MIN_PING.
        assertEquals(LockStepManager.MIN_PING, a.playerInputMap.get("a").latencyEstimateMs);
    }
}
