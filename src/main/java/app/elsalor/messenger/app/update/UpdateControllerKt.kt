package app.elsalor.messenger.app.update
