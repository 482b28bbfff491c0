/*
 * Converts any Thrift struct to Base64 text of its binary-protocol bytes and back, so that a
 * struct can travel inside a string field. Both directions turn every failure into an IOException,
 * so callers have only one checked exception to handle.
 */
package com.github.welsadex.lockstep;

import java.io.IOException;
import java.util.Base64;

import org.apache.thrift.TBase;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;

/**
 * Carries any Thrift struct as Base64 text of its binary serialization.
 */
public class ThriftB64Utils {
    
    public static <T extends TBase<?, ?>> String ThriftToString(T thrift) throws IOException {
        try {
            // A new serializer is built on each call, so calls share no state.
            return Base64.getEncoder().encodeToString(new TSerializer(new TBinaryProtocol.Factory()).serialize(thrift));
        } catch (TException e) {
            throw new IOException(e);
        }
    }
    
    /**
     * Text that holds no whole struct, cut short say, is an IOException.
     */
    public static <T extends TBase<?, ?>> T stringToThrift(String string, Class<T> thriftClass) throws IOException {
        try {
            // The struct class needs an accessible no-argument constructor; without one, the
            // ReflectiveOperationException is rethrown as an IOException.
            final T thrift = thriftClass.getDeclaredConstructor().newInstance();
            // The Base64 decoder throws IllegalArgumentException on text that is not valid Base64,
            // which is why that exception is caught as well.
            new TDeserializer(new TBinaryProtocol.Factory()).deserialize(thrift, Base64.getDecoder().decode(string));
            return thrift;
        } catch (TException | IllegalArgumentException | ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
