package com.github.welsadex.lockstep;

import java.io.Serializable;
import java.util.Comparator;
import java.util.PriorityQueue;

public class LockStepPlayerManager implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private SequenceTimePayload mostRecentPastData;
    /**
     * Ordered by ascending sequence; unlike a map it keeps duplicates, which the update loop
     * discards.
     */
    private PriorityQueue<SequenceTimePayload> futureDataQueue = new PriorityQueue<SequenceTimePayload>(128, new SequenceComparator());
    
    // A named class, since the queue and so its comparator must be serializable.
    private static class SequenceComparator implements Comparator<SequenceTimePayload>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public int compare(SequenceTimePayload lhs, SequenceTimePayload rhs) {
            return lhs.sequence - rhs.sequence;
        }
        
    }
    
    public int latencyEstimateMs = LockStepManager.MIN_PING;
    
    public void addData(SequenceTimePayload newData) {
        // A resend of the consumed sequence is still queued; the poll loop below drops it as
        // stale.
        if(getMostRecentPastData() == null || newData.sequence >= getMostRecentPastData().sequence) {
            futureDataQueue.add(newData);
        }
    }
    
    /**
     * Consumes strictly consecutive sequences from 0 until the current packet's time reaches
     * newTime; on false, what was consumed so far stays consumed.
     */
    public boolean updateToTime(long newTime) {
        while((getMostRecentPastData() == null) || (getMostRecentPastData().time < newTime)) {
            if (futureDataQueue.isEmpty()) {
                // oops! stalling
                return false;
            }
            

            // look ahead to see if we have the very next packet in sequence
            if(getMostRecentPastData() != null) {
                // start looking for your next packet, starting with the most recent packet + 1
                long nextSequenceId = getMostRecentPastData().sequence + 1;
                
                do {
                    // Resent duplicates and already-consumed sequences sit at the head and are
                    // removed here.
                    if(futureDataQueue.peek().sequence < nextSequenceId) {
                        // nuke it, someone thought we needed it, but we don't!
                        futureDataQueue.poll();
                        
                        // ran out of data: stall
                        if (futureDataQueue.isEmpty()) {
                            return false;
                        }
                    } else if(nextSequenceId < futureDataQueue.peek().sequence) {
                        // there's a gap in the sequence, stall
                        return false;
                    } else {
                        // we're golden, break out of this loop and process the packet
                        break;
                    }
                } while(true);
            } else if((futureDataQueue.isEmpty()) || (futureDataQueue.peek().sequence > 0)) {
                // we haven't received the very first packet, do not move forward
                return false;
            }
            
            // advance to the next packet
            mostRecentPastData = futureDataQueue.poll();
        }
        return true;
    }
    
    public SequenceTimePayload getMostRecentPastData() {
        return mostRecentPastData;
    }
    
}
