package com.obnerex.community.startgate

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * What happened last at the start gate.
 */
enum class GateEvent {
  ON_GATE_CREATE,
  ON_GATE_RESUME,
  ON_GATE_REFRESH,
  ON_GATE_BACK_PRESSED,
}

/**
 * The start gate reports its events here.
 */
interface GateLifecycle {
  fun setState(event: GateEvent)
}

/**
 * The app's one record of the start gate's events.
 */
class GateLifecycleImpl : GateLifecycle {

  /**
   * replay = 1 keeps the last event for lastEvent and for new collectors. With the extra buffer
   * and DROP_OLDEST, tryEmit never fails; a slow collector loses the oldest events instead.
   */
  private val mutableEvents = MutableSharedFlow<GateEvent>(
    replay = 1,
    extraBufferCapacity = 64,
    onBufferOverflow = BufferOverflow.DROP_OLDEST
  )

  val events: SharedFlow<GateEvent> = mutableEvents

  /**
   * Null until the gate first opens in this process.
   */
  val lastEvent: GateEvent? get() = mutableEvents.replayCache.lastOrNull()

  override fun setState(event: GateEvent) {
    // Never suspends, and with DROP_OLDEST it always succeeds.
    mutableEvents.tryEmit(event)
  }
}
