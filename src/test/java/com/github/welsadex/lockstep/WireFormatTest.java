/*
 * Checks both wire encodings. The Base64 codec must round-trip a struct and refuse truncated text,
 * and a whole packet, with a Base64 payload inside, must survive Thrift binary serialization field
 * by field.
 */
package com.github.welsadex.lockstep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.apache.thrift.TDeserializer;
import org.apache.thrift.TSerializer;
import org.junit.Test;

public class WireFormatTest {
    
    @Test
    public void codecRoundTripsAndRefusesTextCutShort() throws Exception {
        final String text = ThriftB64Utils.ThriftToString(new KeyState(0x1234));
        assertEquals(new KeyState(0x1234), ThriftB64Utils.stringToThrift(text, KeyState.class));
        try {
            // Dropping the last four Base64 characters removes one whole group, so the text still
            // decodes, but the struct ends early.
            ThriftB64Utils.stringToThrift(text.substring(0, text.length() - 4), KeyState.class);
            fail("text cut short was read");
        } catch (IOException expected) {
        }
    }
    
    @Test
    public void packetCrossesTheWireIntact() throws Exception {
        final STPPacket sent = new STPPacket(MessageHeader.DATA, "a", 70, Arrays.asList(
            new SequenceTimePayload(0, 1000, ThriftB64Utils.ThriftToString(new KeyState(3))),
            new SequenceTimePayload(1, 1016, "")), null, null);
        final STPPacket received = new STPPacket();
        new TDeserializer().deserialize(received, new TSerializer().serialize(sent));
        assertEquals(MessageHeader.DATA, received.header);
        assertEquals("a", received.playerId);
        assertEquals(70, received.latencyEstimateMs);
        // Payload lists compare element by element, so each payload's sequence, time and text must
        // all match.
        assertEquals(sent.payloads, received.payloads);
        
        // findByValue maps a wire number back to its enum constant and returns null for a number
        // that no constant has.
        assertEquals(MessageHeader.PRELOAD, MessageHeader.findByValue(2));
        assertNull(MessageHeader.findByValue(3));
    }
}
