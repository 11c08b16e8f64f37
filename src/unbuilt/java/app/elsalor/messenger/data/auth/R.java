package app.elsalor.messenger.data.auth;

public final class R {
  private R() {}
}
