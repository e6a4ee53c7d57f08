package app.aldebex.network;

public final class R {
  private R() {
  }
}
