// Declared here for the IDL only: the Java class is the hand-written MessageHeader.java, so the
// build leaves this file out of generation.
namespace java com.github.welsadex.lockstep

enum MessageHeader {
  START_GAME = 0,
  DATA = 1,
  PRELOAD = 2
}
