/*
 * Starts another installed app from the given context. With no activity name it uses the package
 * manager's launch intent for the package; otherwise it builds an explicit ACTION_MAIN intent
 * naming both the package and the activity class, and hands either intent to startActivity.
 */
package jp.ne.dorvoto.chukaihome;

import android.content.Context;
import android.content.Intent;

/**
 * アプリを起動します。
 */
public class ApplicationManager {
    private Context context;

    public ApplicationManager(Context context) {
        this.context = context;
    }

    /**
     * アプリを起動します。
     *
     * @param packageName  アプリのパッケージ名
     * @param activityName 起動するアクティビティ名。nullならパッケージの起動用アクティビティ
     */
    public void startAppli(String packageName, String activityName) {
        Intent intent;
        if (activityName == null) {
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        } else {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName(packageName, activityName);
        }
        context.startActivity(intent);
    }
}
