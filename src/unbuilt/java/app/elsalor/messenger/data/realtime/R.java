package app.elsalor.messenger.data.realtime;

public final class R {
  private R() {}
}
