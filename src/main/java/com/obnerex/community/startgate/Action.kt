package com.obnerex.community.startgate

/**
 * Where the start gate sends the user next.
 */
sealed class Action {
  /**
   * Only a playground build without a chosen community gets this action.
   */
  object SelectCommunity : Action()

  /**
   * [wasRefreshed] tells that the gate refreshed the session first, after waiting to be online.
   */
  data class ShowCommunity(val wasRefreshed: Boolean) : Action()
}
