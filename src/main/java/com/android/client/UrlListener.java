package com.android.client;

/** The game's listener for AndroidSdk.cacheUrl(token, url): the local path, or a failure. */
public interface UrlListener {

  /**
   * token is the one given to cacheUrl, so the game can match each answer to its request.
   */
  void onSuccess(int token, String path);

  void onFailure(int token);
}
