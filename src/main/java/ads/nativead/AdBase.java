/*
 * Deprecated abstract base type for ads, with no members.
 */
package ads.nativead;

@Deprecated
public abstract class AdBase {
}
