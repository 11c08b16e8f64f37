package app.elsalor.messenger.core.mediacache;

public final class R {
  private R() {}
}
