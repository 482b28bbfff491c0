package com.github.welsadex.lockstep;

import org.apache.thrift.TEnum;

/**
 * The numbers are the wire values exchanged with peers, so renumbering breaks compatibility.
 */
public enum MessageHeader implements TEnum {
    START_GAME(0),
    DATA(1),
    PRELOAD(2);

    private final int value;

    private MessageHeader(int value) {
      this.value = value;
    }

    /**
     * Get the integer value of this enum value, as defined in the Thrift IDL.
     */
    public int getValue() {
      return value;
    }

    /**
     * Find a the enum type by its integer value, as defined in the Thrift IDL.
     * @return null if the value is not found.
     */
    public static MessageHeader findByValue(int value) { 
      switch (value) {
        case 0:
          return START_GAME;
        case 1:
          return DATA;
        case 2:
          return PRELOAD;
        default:
          // Unknown wire values give null, so callers must check before switching on the result.
          return null;
      }
    }
  }
