namespace java com.github.welsadex.lockstep

// The payload of the tests and the README's example: one player's pressed keys as bits.
struct KeyState {
  1: i32 keys
}
