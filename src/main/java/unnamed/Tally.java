package unnamed;

import multime.MultiME;

public final class Tally
{
  public String label;
  public boolean enabled;
  public int index;
  public int value;
  
  
  static
  {
		MultiME.classLoaded("n");
  }
  
  public Tally(String label, int index, boolean enabled, int value)
  {
    this.label = label;
    this.enabled = enabled;
    this.index = index;
    this.value = value;
  }
  
  public final void adjust(int type, int amount)
  {
    if (type == 0) {
      this.value += amount;
    } else {
      this.value -= amount;
    }
  }
  
  public static void staticClinitSuperClone() {
		MultiME.classLoaded("n");
  }
  
  public static void staticSuperCleaningRoutine() {
	}
}
