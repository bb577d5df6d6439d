package unnamed;

import multime.MultiME;

public final class Account {
    public boolean active;
    public int balance;
    public String title;
    public int level;

    static {
        MultiME.classLoaded("bd");
    }

    public Account(String t, int lvl, boolean isActive, int bal) {
        title = t;
        active = isActive;
        level = lvl;
        balance = bal;
    }

    public final void adjustBalance(int type, int amount) {
        if (type == 0)
            balance += amount;
        else
            balance -= amount;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bd");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
