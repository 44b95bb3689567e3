package com.lantevel.lagutiktok;

/** How the player gets remote tracks; the app streams them. */
public enum PlayerType {
  STREAM
}
