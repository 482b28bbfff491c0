package com.github.welsadex.lockstep;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

// Everything in this class must be serializable.
public class BackTrackPlayerManager implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * History of consumed packets, trimmed to 200 in updateToTime and searched by
   * getMostRecentPastData.
   */
  private List<SequenceTimePayload> recentPastData = new LinkedList<SequenceTimePayload>();
  private SequenceTimePayload mostRecentPastData;
  /**
   * Keyed by sequence, so firstKey is the lowest pending sequence and a resent packet replaces its
   * earlier copy.
   */
  private TreeMap<Integer, SequenceTimePayload> futureDataQueue = new TreeMap<Integer, SequenceTimePayload>();

  public int latencyEstimateMs = 50;

  public void addData(SequenceTimePayload newData) {
    // Packets at or below the consumed sequence are ignored.
    if ((mostRecentPastData == null)
        || (newData.sequence > mostRecentPastData.sequence)) {
      futureDataQueue.put(newData.sequence, newData);
    }
  }

  /**
   * Consumes packets in strict sequence order starting from 0, and returns true once the current
   * packet's time reaches newTime. It returns false on a gap or when data runs out.
   */
  public boolean updateToTime(int newTime) {
    // Move data forward until (a) there is no other data to move (stall) or
    // (b) we are past the current time (move, but don't gather more)
    while ((mostRecentPastData == null)
        || (mostRecentPastData.time < newTime)) {
      if (futureDataQueue.isEmpty()) {
        // oops! stalling
        return false;
      }

      // look ahead to see if we have the very next packet in sequence
      if (mostRecentPastData != null) {
        // start looking for your next packet, starting with the most recent packet + 1
        int nextSequenceId = mostRecentPastData.sequence + 1;
        
        do {
          if (futureDataQueue.firstKey() < nextSequenceId) {
            // nuke it, someone thought we needed it, but we don't!
            futureDataQueue.remove(futureDataQueue.firstKey());

            // ran out of data: stall
            if (futureDataQueue.isEmpty()) {
              return false;
            }
          } else if (nextSequenceId < futureDataQueue.firstKey()) {
            // there's a gap in the sequence, stall
            return false;
          } else {
            // we're golden, break out of this loop and process the packet
            break;
          }
        } while (true);
      } else if ((futureDataQueue.isEmpty())
          || (futureDataQueue.firstKey() > 0)) {
        // we haven't received the very first packet, do not move forward
        return false;
      }

      // advance to the next packet
      mostRecentPastData = futureDataQueue.firstEntry().getValue();

      // remove it from the queue now that it has been consumed
      futureDataQueue.remove(futureDataQueue.firstKey());
      recentPastData.add(mostRecentPastData);
      // Cap the history at 200 entries, dropping the oldest.
      while(recentPastData.size() > 200) {
        recentPastData.remove(0);
      }
    }
    return true;
  }

  /**
   * Same walk as updateToTime, but it stops before any packet whose payload differs from the one
   * already in effect.
   */
  public boolean updateInconsistentToTime(int newTime) {
    // Move data forward until (a) there is no other data to move (stall) or
    // (b) we are past the current time (move, but don't gather more)
    while ((mostRecentPastData == null)
        || (mostRecentPastData.time < newTime)) {
      if (futureDataQueue.isEmpty()) {
        // oops! stalling
        return false;
      }

      // look ahead to see if we have the very next packet in sequence
      if (mostRecentPastData != null) {
        // start looking for your next packet, starting with the most recent packet + 1
        int nextSequenceId = mostRecentPastData.sequence + 1;
        
        do {
          if (futureDataQueue.firstKey() < nextSequenceId) {
            // nuke it, someone thought we needed it, but we don't!
            futureDataQueue.remove(futureDataQueue.firstKey());

            // ran out of data: stall
            if (futureDataQueue.isEmpty()) {
              return false;
            }
          } else if (nextSequenceId < futureDataQueue.firstKey()) {
            // there's a gap in the sequence, stall
            return false;
          } else {
            // we're golden, break out of this loop and process the packet
            break;
          }
        } while (true);
      } else if ((futureDataQueue.isEmpty())
          || (futureDataQueue.firstKey() > 0)) {
        // we haven't received the very first packet, do not move forward
        return false;
      }

      // only move forward while the payload stays unchanged
      if (mostRecentPastData != null && !mostRecentPastData.payload.equals(futureDataQueue.firstEntry().getValue().payload)) {
        // The differing packet stays queued, so it is still there for a later updateToTime or
        // canMoveForwardEvenWithConflict.
        return false;
      }
      // advance to the next packet
      mostRecentPastData = futureDataQueue.firstEntry().getValue();

      // remove it from the queue now that it has been consumed
      futureDataQueue.remove(futureDataQueue.firstKey());
      recentPastData.add(mostRecentPastData);
    }
    return true;
  }
  
  public SequenceTimePayload getMostRecentPastData(int time) {
    // An empty history throws IndexOutOfBoundsException. For example, with times 100,150,200: time
    // 160 returns 200, time 50 returns 100, and time 250 returns 200.
    if (recentPastData.get(recentPastData.size() - 1).time >= time) {
      for (int i = recentPastData.size() - 1; i > 0; i--) {
        if (recentPastData.get(i).time >= time && recentPastData.get(i-1).time < time) {
          return recentPastData.get(i);
        }
      }
      return recentPastData.get(0);
    }
    return recentPastData.get(recentPastData.size() - 1);
  }

  /**
   * Requires hasData(), or mostRecentPastData.time throws a NullPointerException.
   */
  public boolean canMoveForwardEvenWithConflict(int newTime) {
    if (mostRecentPastData.time < newTime) {
      if (futureDataQueue.isEmpty()) {
        return false;
      }
      // createPacket stamps strictly increasing times, so a queued packet no later than the
      // consumed one breaks that rule.
      if (futureDataQueue.firstEntry().getValue().time <= mostRecentPastData.time) {
        throw new RuntimeException("OOPS");
      }
      int longestTime = 0;
      // Check if we have future data at the end
      int seqId = mostRecentPastData.sequence;
      for (SequenceTimePayload packet : futureDataQueue.values()) {
        // For example, with current seq 4 at time 500 and a queue of 5@560 and 6@620, longestTime
        // is 620 and 120 >= 100 gives true. A queue starting at seq 7 breaks at once and gives
        // false.
        if (seqId != packet.sequence) {
          if (seqId + 1 != packet.sequence) {
            // stop at the first gap in the sequence
            break;
          } else {
            seqId++;
          }
        }
        longestTime = Math.max(longestTime, packet.time);
      }
      if (longestTime - mostRecentPastData.time >= BackTrackManager.MIN_PING) {
        return true;
      }
      return false;
    }
    return true;
  }

  public boolean hasData() {
    return mostRecentPastData != null;
  }

}
