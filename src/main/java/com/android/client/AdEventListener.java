package com.android.client;

/** The game's ad event listener; AndroidSdk registers a plain one when the Builder has none. */
public class AdEventListener {
}
