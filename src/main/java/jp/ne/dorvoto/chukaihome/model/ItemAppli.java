/*
 * Holds one application entry as an icon, a display name, a package name and an activity name,
 * plus an int flag. All values are set in the constructor and returned unchanged by the getters.
 */
package jp.ne.dorvoto.chukaihome.model;

import android.graphics.drawable.Drawable;

public class ItemAppli {
    Drawable icon;
    String name;
    String packagename;
    String activityname;
    /**
     * The flag is stored and returned as given, and nothing here checks its value.
     */
    int flg;

    public ItemAppli(Drawable icon, String name, String packagename, String activityname, int flg) {
        this.icon = icon;
        this.name = name;
        this.packagename = packagename;
        this.activityname = activityname;
        this.flg = flg;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packagename;
    }

    public String getActivityName() {
        return activityname;
    }

    public int getFlg() { return flg; }
}
