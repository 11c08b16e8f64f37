package app.elsalor.messenger.core.common;

public final class R {
  private R() {}
}
