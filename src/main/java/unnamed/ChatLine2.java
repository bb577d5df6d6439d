/*
 * Holds one wrapped display line of chat text, with an optional prefix, its pixel width and a
 * colour code.
 */
package unnamed;

import multime.MultiME;

public final class ChatLine2
{
  public String text;
  public String prefix;
  public int width;
  public int colour;
  
  static
  {
		MultiME.classLoaded("m");
  }
  
  public static void staticClinitSuperClone() {
		MultiME.classLoaded("m");
  }
  
  public static void staticSuperCleaningRoutine() {
	}
}
