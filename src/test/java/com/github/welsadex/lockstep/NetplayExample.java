/*
 * Simulates two peers in one thread over 250 frames of 16 ms. Each frame, every peer ticks its
 * manager, serializes a packet and passes it through a queue; bob receives alice's packets in the
 * same frame, while alice gets bob's packets BOB_DELAY_FRAMES frames later. In lockstep mode a
 * peer that lacks input stops advancing and sends nothing. In rollback mode a peer runs ahead and
 * rewinds its frame clock to any time updateToTime returns. Every thirtieth frame, each peer
 * prints the payloads for that frame.
 */
package com.github.welsadex.lockstep;

import java.util.ArrayDeque;
import java.util.Queue;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TSerializer;

/**
 * The README's example, playing the caller's part: two peers in one process, each with its own
 * manager, sending each other packets as bytes; bob's packets reach alice a few frames late.
 * Run with the argument lockstep or rollback.
 */
public class NetplayExample {
    static final int FRAME_MS = 16;
    static final int BOB_DELAY_FRAMES = 8;
    
    /**
     * Exactly one of lockStep and backTrack is set, chosen by the mode; frameTime is the next
     * frame the peer will run.
     */
    static class Peer {
        final String id;
        final LockStepManager<KeyState> lockStep;
        final BackTrackManager<KeyState> backTrack;
        int frameTime = 0;
        
        Peer(String id, boolean rollback) {
            this.id = id;
            lockStep = rollback ? null : new LockStepManager<KeyState>(id, KeyState.class);
            backTrack = rollback ? new BackTrackManager<KeyState>(id, KeyState.class) : null;
            for (String player : new String[] {"alice", "bob"}) {
                if (rollback) backTrack.addPlayer(player); else lockStep.addPlayer(player);
            }
        }
        
        /** Runs the frames due by time now; returns the packet to send, or null while stalled. */
        byte[] tick(int now, int keys) throws Exception {
            final STPPacket packet;
            if (lockStep != null) {
                // Lockstep runs at most one frame per tick, and sends its input only after that
                // frame has run, stamped with the frame's time.
                if (!lockStep.updateToTime(frameTime)) {
                    System.out.println(id + ": stall at " + frameTime);
                    return null;
                }
                show(frameTime);
                packet = lockStep.createPacket(frameTime, new KeyState(keys));
                frameTime += FRAME_MS;
            } else {
                // Rollback first sends input stamped with the clock time now, then runs every
                // frame up to now, so a tick may run several frames after a rewind.
                packet = backTrack.createPacket(now, new KeyState(keys));
                while (frameTime <= now) {
                    final int rollbackTime = backTrack.updateToTime(frameTime);
                    if (rollbackTime != BackTrackManager.NO_ROLLBACK) {
                        // A game restores its state at rollbackTime and runs those frames again.
                        System.out.println(id + ": at " + frameTime + " rollback to " + rollbackTime);
                        // Moving frameTime back and continuing reruns the frames from rollbackTime
                        // up to now within this same tick.
                        frameTime = rollbackTime;
                        continue;
                    }
                    show(frameTime);
                    frameTime += FRAME_MS;
                }
            }
            // The default TSerializer uses the binary protocol, matching the default TDeserializer
            // in receive.
            return new TSerializer().serialize(packet);
        }
        
        void receive(byte[] bytes) throws Exception {
            final STPPacket packet = new STPPacket();
            new TDeserializer().deserialize(packet, bytes);
            if (lockStep != null) lockStep.processPacket(packet); else backTrack.processPacket(packet);
        }
        
        void show(int time) throws Exception {
            // Only times on a 480 ms boundary are printed, one frame in every 30.
            if (time % (30 * FRAME_MS) == 0) {
                System.out.println(id + " at " + time + ": "
                    + (lockStep != null ? lockStep.getPayloads(time) : backTrack.getPayloads(time)));
            }
        }
    }
    
    public static void main(String[] args) throws Exception {
        // No argument, or any first argument other than rollback, selects lockstep.
        final boolean rollback = args.length > 0 && args[0].equals("rollback");
        final Peer alice = new Peer("alice", rollback);
        final Peer bob = new Peer("bob", rollback);
        final Queue<byte[]> toBob = new ArrayDeque<byte[]>();
        final Queue<byte[]> toAlice = new ArrayDeque<byte[]>();
        for (int frame = 0; frame < 250; frame++) {
            final int now = frame * FRAME_MS;
            // alice's keys cycle 0 to 3, changing every 20 frames, and bob's cycle 0 to 2 every
            // 35; at frame 45, for example, alice sends 2 and bob sends 1.
            final byte[] fromAlice = alice.tick(now, frame / 20 % 4);
            final byte[] fromBob = bob.tick(now, frame / 35 % 3);
            if (fromAlice != null) toBob.add(fromAlice);
            // Nulls too, so bob's packets stay BOB_DELAY_FRAMES behind.
            toAlice.add(fromBob == null ? new byte[0] : fromBob);
            while (!toBob.isEmpty()) bob.receive(toBob.poll());
            // Once more than BOB_DELAY_FRAMES entries are waiting, the oldest is delivered, so a
            // packet queued at frame f reaches alice at frame f + 8; empty entries, standing for
            // stalled ticks, are dropped.
            if (toAlice.size() > BOB_DELAY_FRAMES) {
                final byte[] late = toAlice.poll();
                if (late.length > 0) alice.receive(late);
            }
            // Sleeping a frame per loop lets real time pass between ticks, as in a running game.
            Thread.sleep(FRAME_MS);
        }
    }
}
