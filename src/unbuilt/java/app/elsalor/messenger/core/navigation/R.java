package app.elsalor.messenger.core.navigation;

public final class R {
  private R() {}
}
