package com.android.client;

/** The game's listener for the id card check that the Builder carries. */
public interface IdCardVerifiedListener {
}
