package app.elsalor.messenger.data.chat;

public final class R {
  private R() {}
}
