/*
 * Passes values through unchanged after a verification call, and reports the default kind for
 * every instance.
 */
package app.transform;

import util.Checks;

import core.Delegate;
import core.Kind;
import core.Kinds;

public final class IdentityCodec extends base.AbstractCodec {
  @Override
  public Kind getType() {
    // Always the same kind, whatever the delegate or input.
    return Kinds.DEFAULT;
  }

  // Checks the value and passes it through unchanged.
  @Override
  public Object apply(final Object value) {
    Checks.verify(value);
    return value;
  }

  public IdentityCodec(final Delegate delegate) {
    super(delegate);
  }
}
