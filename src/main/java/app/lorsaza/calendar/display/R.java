package app.lorsaza.calendar.display;

public final class R {
  private R() {
  }

  public static final class xml {
    private xml() {
    }

    public static int calendar_diagnostics_paths = 0x7f0e0000;
  }
}
