package de.midevo.app

/** The arguments of the configure command; a missing field stays empty. */
class UnlockArgs {
  var mode = ""
  var password = ""
}
