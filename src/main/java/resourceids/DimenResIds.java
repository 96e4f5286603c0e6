/*
 * Static int fields holding resource IDs for three padding dimensions.
 */
package resourceids;

public abstract class DimenResIds {
  public static int paddingSmall = 2131165268;
  public static int paddingMedium = 2131165269;
  public static int paddingLarge = 2131165270;
}
