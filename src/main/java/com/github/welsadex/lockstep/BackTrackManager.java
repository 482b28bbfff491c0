/*
 * Keeps a rollback-style input sync across players. createPacket stamps the local payload ahead of
 * the current time, stores it, and feeds it back through processPacket, which routes each packet's
 * payloads to that player's BackTrackPlayerManager by player id. updateToTime then advances every
 * player's queue to a frame time, tracking lastConsistentTime (all inputs known) against
 * lastUpdateTime (latest frame requested). While the two differ it tries to resync, and once every
 * player holds enough later input it returns the time to replay from. getPayloads decodes each
 * player's input for a frame, and every id, the local one included, must be registered with
 * addPlayer before packets for it arrive.
 */
package com.github.welsadex.lockstep;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections15.buffer.CircularFifoBuffer;
import org.apache.thrift.TBase;

public class BackTrackManager<Payload extends TBase<?, ?>> implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Sentinel returned by updateToTime when no replay is needed; any other return value is the
     * time to roll back to.
     */
    public static int NO_ROLLBACK = -1;
    /**
     * Minimum lead in ms added when stamping a local payload, and the span of contiguous future
     * input canMoveForwardEvenWithConflict requires before a conflict is declared.
     */
    public static final int MIN_PING = 100;
    /**
     * Before this frame time, a player without input does not make checkTime fail, and getPayloads
     * returns null.
     */
    private static final int GRACE_PERIOD = 1000;
    /**
     * Number of recent local payloads repeated in every outgoing packet, so input from a lost
     * packet still arrives with later ones.
     */
    private static final int MAX_LRU_SIZE = 30;
    
    /**
     * One input queue per registered player id, the local player included.
     */
    Map<String, BackTrackPlayerManager> playerInputMap = new HashMap<String, BackTrackPlayerManager>();
    
    int myLastPacketTime = 0;
    /**
     * Starts at -1 so the first local packet gets sequence 0, which the player managers need
     * before they advance at all.
     */
    int myLastPacketSequence = -1;
    
    CircularFifoBuffer<SequenceTimePayload> lruPayloads = new CircularFifoBuffer<SequenceTimePayload>(MAX_LRU_SIZE);
    public boolean stop = false;
    
    String id;
    
    CircularFifoBuffer<Boolean> stallCounts = new CircularFifoBuffer<Boolean>(60);
    int settleFrames = 0;

    private Class<Payload> payloadClass;

    /**
     * lastConsistentTime is the latest frame at which every player's input was known;
     * lastUpdateTime is the latest frame requested; rolledBack marks that the next updateToTime
     * must replay from lastConsistentTime.
     */
    private int lastConsistentTime = 0;
    private int lastUpdateTime = 0;
    private boolean rolledBack = false;

    public BackTrackManager(String id, Class<Payload> payloadClass) {
        this.id = id;
        this.payloadClass = payloadClass;
    }
    
    public void addPlayer(String id){
        playerInputMap.put(id, new BackTrackPlayerManager());
    }
    
    private boolean checkTime(int time){
        boolean success = true;
        for(Map.Entry<String, BackTrackPlayerManager> entry: playerInputMap.entrySet()){
            // Each player is advanced even after one fails, so every queue moves as far as it can;
            // misses before GRACE_PERIOD are ignored.
            if(!entry.getValue().updateToTime(time) && time >= GRACE_PERIOD){
                success = false;
            }
        }
        return success;
    }
    
    public STPPacket createPacket(int currentTime, Payload payload){
        
        final int futureTime = currentTime + MIN_PING;
        
        //counter intuitive.  SET time to be +100, but if it's actually less than my LAST packet time,
        //then make it myLastPacketTime + 5
        currentTime = futureTime > myLastPacketTime ? futureTime : myLastPacketTime + 5;
        
        // Example: at currentTime 950 with myLastPacketTime 1060, futureTime 1050 is not later, so
        // the payload is stamped 1065; stamps therefore strictly increase with the sequence.
        myLastPacketTime = currentTime;
        myLastPacketSequence++;
        
        final SequenceTimePayload stp;
        try {
            stp = new SequenceTimePayload(myLastPacketSequence, currentTime, ThriftB64Utils.<Payload>ThriftToString(payload));
        } catch (IOException e) {
            // Serialization failure is rethrown unchecked, after the sequence has already been
            // consumed.
            throw new RuntimeException(e);
        }
        
        lruPayloads.add(stp);
        // The packet carries a copy of up to MAX_LRU_SIZE newest payloads and a zero latency
        // estimate; processPacket records it locally so the local queue fills the same way remote
        // ones do.
        STPPacket packet = new STPPacket(MessageHeader.DATA, id, 0, new ArrayList<SequenceTimePayload>(lruPayloads), null, null);
        processPacket(packet);
        return packet;
    }
    
    /**
     * Locks the same monitor as the queue work in updateToTime, so packets from another thread
     * never interleave with advancing; packet.playerId must already be registered.
     */
    public synchronized void processPacket(STPPacket packet){
        BackTrackPlayerManager playerData = playerInputMap.get(packet.playerId);
        for(SequenceTimePayload newData: packet.payloads){
            playerData.addData(newData);
        }
    }
    
    public int getLastConsistentTime(){
        for(BackTrackPlayerManager playerManager: playerInputMap.values()){
            //if one player is missing data, we can't do anything
            if(!playerManager.hasData()){
                // Stays 0 until every player has consumed at least one payload.
                return 0;
            }
        }
        return lastConsistentTime;
    }
    
    //update times must be passed in monotonically increasing order
    public boolean isConsistent() {
      return lastConsistentTime == lastUpdateTime;
    }

    public int updateToTime(int updateTime) {
      // After a rollback the caller must replay from lastConsistentTime: an earlier time is
      // accepted by lowering lastUpdateTime, while a later one throws.
      if (rolledBack && updateTime < lastUpdateTime) {
        lastUpdateTime = updateTime;
      }
      if (rolledBack && updateTime != lastUpdateTime) {
        System.out.println("Update time should be equal on a rollback: " +updateTime + " " + lastUpdateTime);
        throw new RuntimeException("Update time shuold be equal on a rollback: " +updateTime + " " + lastUpdateTime);
      }
      if (updateTime < lastUpdateTime) {
        System.out.println("Update time should be monotonic: " +updateTime + " " + lastUpdateTime);
        throw new RuntimeException("Update time should be monotonic: " +updateTime + " " + lastUpdateTime);        
      }
      rolledBack = false;
      synchronized (this) {
        // Consistent path: if every player reaches updateTime both marks advance; otherwise only
        // lastUpdateTime moves, which enters inconsistent mode.
        if (lastConsistentTime == lastUpdateTime) {
          if (checkTime(updateTime)) {
            lastConsistentTime = updateTime;
            lastUpdateTime = updateTime;
            return NO_ROLLBACK;
          } else {
            // ********* TODo: Check if we can still move forward in inconsistent mode
            lastUpdateTime = updateTime;
            return NO_ROLLBACK;
          }
        } else {
          //Resync code here...
          if (resync(updateTime)) {
            // Every player caught up using only input equal to what it already had, so the frames
            // played were right and consistency is restored.
            lastConsistentTime = updateTime;
            lastUpdateTime = updateTime;
            return NO_ROLLBACK;
          } else if (hasConflictingData(updateTime)) {
            System.out.println("CONFLICT: Rolling back to " + lastConsistentTime);
            // Example: consistent at 2000, a stall at 2016 leaves lastUpdateTime 2016; if at 2032
            // resync fails but all players now hold enough input, this returns 2000 and the next
            // call must pass 2000.
            lastUpdateTime = lastConsistentTime;
            rolledBack = true;
            return lastConsistentTime;
          } else {
            // Still waiting for input: lastUpdateTime stays put and the state remains
            // inconsistent.
            return NO_ROLLBACK;
          }
        }
      }
    }

    private boolean hasConflictingData(int updateTime) {
      for(Map.Entry<String, BackTrackPlayerManager> entry: playerInputMap.entrySet()){
        // A conflict is reported only when every player has data and either is already past
        // updateTime or holds contiguous input reaching MIN_PING beyond its current packet.
        if (!entry.getValue().hasData() || !entry.getValue().canMoveForwardEvenWithConflict(updateTime)) {
          return false;
        }
      }
      System.out.println(id + ") FOUND CONFLICT AT TIME " + updateTime);
      return true;
    }

    private boolean resync(int updateTime) {
      boolean passed = true;
      for(Map.Entry<String, BackTrackPlayerManager> entry: playerInputMap.entrySet()){
        // Every player is tried even after a failure, so each advances as far as its unchanged
        // input allows.
        if (!entry.getValue().updateInconsistentToTime(updateTime)) {
          passed = false;
        }
      }
      return passed;
    }

    public Map<String, Payload> getPayloads(int frameTimeMs) throws IOException {
        // Callers must handle null during the first second, and until every player has data.
        if(frameTimeMs < GRACE_PERIOD){
            return null;
        }
        
        final Map<String, Payload> payloadMap = new HashMap<String, Payload>();
        for(Map.Entry<String, BackTrackPlayerManager> entry: playerInputMap.entrySet()){
            if(!entry.getValue().hasData()){
                return null;
            }
            // This is the earliest packet stamped at or after frameTimeMs, or the latest one if
            // none is that late.
            final String payloadString = entry.getValue().getMostRecentPastData(frameTimeMs).payload;
            
            //Hopefully we don't have to do this... but we don't really have any other choice.  Room for later speedup.
            final Payload payload = ThriftB64Utils.<Payload>stringToThrift(payloadString, payloadClass);
            // Keyed by player id, with one entry per registered player.
            payloadMap.put(entry.getKey(), payload);
        }
        return payloadMap;
    }
}
