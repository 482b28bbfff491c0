/*
 * Keeps a lockstep input sync in which a frame runs only once every player's input for it has
 * arrived. createPacket stamps the local payload ahead of now by the worst latency estimate among
 * players and carries the local estimate in the packet. It then feeds the packet back through
 * processPacket, which stores each sender's estimate and payloads in its LockStepPlayerManager.
 * updateToTime advances all players or reports a stall, and tunes the local estimate from how long
 * stalls last and how often they occur. getPayloads then decodes each player's current input, and
 * the local id must be registered with addPlayer before createPacket is called.
 */
package com.github.welsadex.lockstep;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections15.buffer.CircularFifoBuffer;
import org.apache.thrift.TBase;

public class LockStepManager<Payload extends TBase<?, ?>> implements Serializable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Floor for the stamping lead and for the latency estimate; each player's estimate also starts
     * here.
     */
    public static final int MIN_PING = 50;
    private static final int GRACE_PERIOD = 1000;
    /**
     * Cap in ms on raising the local latency estimate.
     */
    private static final int MAX_LATENCY = 200;
    /**
     * Count of recent local payloads resent in each packet.
     */
    private static final int MAX_LRU_SIZE = 10;
    
    Map<String, LockStepPlayerManager> playerInputMap = new HashMap<String, LockStepPlayerManager>();
    
    int myLastPacketTime = 0;
    int myLastPacketSequence = -1;
    
    CircularFifoBuffer<SequenceTimePayload> lruPayloads = new CircularFifoBuffer<SequenceTimePayload>(MAX_LRU_SIZE);
    public boolean stop = false;
    
    String id;
    
    /**
     * One flag per successful frame over the last 60, true when that frame followed a stall.
     */
    CircularFifoBuffer<Boolean> stallCounts = new CircularFifoBuffer<Boolean>(60);
    /**
     * Frames left during which the estimate is not changed after a raise.
     */
    int settleFrames = 0;
    /**
     * Wall-clock time of the first attempt in the current stall run.
     */
    private long preStallTime;
    private boolean stalled = false;

    private Class<Payload> payloadClass;
    
    public LockStepManager(String id, Class<Payload> payloadClass) {
        this.id = id;
        this.payloadClass = payloadClass;
    }
    
    public void addPlayer(String id){
        playerInputMap.put(id, new LockStepPlayerManager());
    }
    
    
    public boolean checkTime(int time){
        // Before GRACE_PERIOD, frames run without waiting for input; after it, the scan stops at
        // the first player lacking input, so later players are not advanced on that call.
        if(time >= GRACE_PERIOD){
            for(Map.Entry<String, LockStepPlayerManager> entry: playerInputMap.entrySet()){
                if(!entry.getValue().updateToTime(time)){
                    //oops, we don't have a packet from this player yet.
                    return false;
                }
            }
        }
        return true;
    }
    
    private int getWorstLatency(){
        int worstLatency = 0;
        for(Map.Entry<String, LockStepPlayerManager> entry: playerInputMap.entrySet()){
            // Largest estimate among players, or 0 if none are registered.
            worstLatency = Math.max(worstLatency, entry.getValue().latencyEstimateMs);
        }
        return worstLatency;
    }
    
    public STPPacket createPacket(int currentTime, Payload payload){
        
        final int myLatencyEstimateMs = playerInputMap.get(id).latencyEstimateMs;
        final int worstLatency = getWorstLatency();
        final int futureTime = currentTime + Math.max(MIN_PING, worstLatency);
        
        //counter intuitive.  SET time ahead by the worst latency (at least MIN_PING), but if it's not past my LAST packet time,
        //then make it myLastPacketTime + 5
        currentTime = futureTime > myLastPacketTime ? futureTime : myLastPacketTime + 5;
        
        // Example: at currentTime 1000 with worst latency 80, futureTime is 1080; were
        // myLastPacketTime 1100, the stamp would be 1105 instead.
        myLastPacketTime = currentTime;
        myLastPacketSequence++;
        
        final SequenceTimePayload stp;
        try {
            stp = new SequenceTimePayload(myLastPacketSequence, currentTime, ThriftB64Utils.<Payload>ThriftToString(payload));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        
        lruPayloads.add(stp);
        // Sends the local estimate so peers use it in getWorstLatency; recording the packet
        // locally writes that estimate back unchanged.
        STPPacket packet = new STPPacket(MessageHeader.DATA, id, myLatencyEstimateMs, new ArrayList<SequenceTimePayload>(lruPayloads), null, null);
        processPacket(packet);
        return packet;
    }
    
    public synchronized void processPacket(STPPacket packet){
        LockStepPlayerManager playerData = playerInputMap.get(packet.playerId);
        // A sender's newest packet replaces its estimate, which changes the lead of every packet
        // stamped afterwards.
        playerData.latencyEstimateMs = packet.latencyEstimateMs;
        for(SequenceTimePayload newData: packet.payloads){
            playerData.addData(newData);
        }
    }
    
    public boolean updateToTime(int updateTime){
        if(!stalled){
            // Only the first attempt of a stall run sets preStallTime, so stallTime below spans
            // the whole stall; with no stall it is near zero.
            preStallTime = System.currentTimeMillis();
        }
        synchronized (this) {
            if(!checkTime(updateTime)){
                stalled = true;
                return false;
            }
        }
        
        final int stallTime = (int)(System.currentTimeMillis() - preStallTime);
        settleFrames = Math.max(0, settleFrames-1);
        
        // Records whether this frame had to wait.
        stallCounts.add(stalled);
        
        
        final LockStepPlayerManager myPlayerManager = playerInputMap.get(id);
        final int prevLatencyEstimate = myPlayerManager.latencyEstimateMs;
        if(settleFrames == 0){
            if(stalled){
                if(stallTime > 20){
                    System.out.println("STALL TIME: " + stallTime);
                    // Example: estimate 50 after a 60 ms stall becomes 50 + 30 = 80, capped at
                    // MAX_LATENCY; the next 30 frames make no change and the stall window
                    // restarts.
                    myPlayerManager.latencyEstimateMs = Math.min(MAX_LATENCY, prevLatencyEstimate + stallTime / 2);
                    System.out.println(id + ") increasing ping to " + myPlayerManager.latencyEstimateMs);
                    settleFrames = 30;
                    stallCounts.clear();
                }
            }
            
            // After 60 straight frames without a stall, only the player holding the worst estimate
            // lowers it by a tenth, floored at MIN_PING, so 80 becomes 72.
            if(stallCounts.isFull()){
                int numStalls = 0;
                for(final boolean stall: stallCounts){
                    if(stall)numStalls++;
                }
                if(numStalls == 0 && myPlayerManager.latencyEstimateMs == getWorstLatency()){
                    myPlayerManager.latencyEstimateMs = Math.max(MIN_PING, prevLatencyEstimate - prevLatencyEstimate / 10);
                    System.out.println(id + ") decreaasing ping to " + myPlayerManager.latencyEstimateMs);
                    stallCounts.clear();
                }
            }
        }
        
        // Clears the flag so that the next failure starts a fresh preStallTime.
        stalled = false;
        return true;
    }
    
    public Map<String, Payload> getPayloads(int frameTimeMs) throws IOException {
        if(frameTimeMs < GRACE_PERIOD){
            // Callers must handle null during the first second.
            return null;
        }
        
        final Map<String, Payload> payloadMap = new HashMap<String, Payload>();
        for(Map.Entry<String, LockStepPlayerManager> entry: playerInputMap.entrySet()){
            // After updateToTime(t) succeeds, this is each player's first packet in sequence that
            // is stamped at or past t.
            final String payloadString = entry.getValue().getMostRecentPastData().payload;
            final Payload payload = ThriftB64Utils.<Payload>stringToThrift(payloadString, payloadClass);
            payloadMap.put(entry.getKey(), payload);
        }
        return payloadMap;
    }
}
