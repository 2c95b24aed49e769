package com.android.client;

/** The game's listener for the user centre. */
public interface UserCenterListener {

  void onReceiveLoginResult(boolean success);

  void onReceiveFriends(String friends);

  void onReceiveLikeResult(boolean success);

  void onReceiveInviteResult(boolean success);

  /**
   * A challenge answers with an int code, unlike the boolean results above.
   */
  void onReceiveChallengeResult(int result);
}
