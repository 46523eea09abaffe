/*
 * Empty marker interface annotated so parameters in its scope default to non-null.
 */
package app.launch;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public interface NonNullParams {}
