package app.lorsaza.calendar.hardware.api;

public final class R {
  private R() {
  }
}
