namespace java com.github.welsadex.lockstep

include "message_header.thrift"

struct SequenceTimePayload {
  1: i32 sequence,
  2: i32 time,
  // The caller's own Thrift struct as Base64 text (ThriftB64Utils).
  3: string payload
}

struct STPPacket {
  1: message_header.MessageHeader header,
  2: string playerId,
  3: i32 latencyEstimateMs,
  4: list<SequenceTimePayload> payloads,
  // The data of the START_GAME and PRELOAD messages.
  5: string startGame,
  6: string preload
}
