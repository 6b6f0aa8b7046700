package com.fenveza.time_change_detector;

public final class R {
  private R() {}
}
