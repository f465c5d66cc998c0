/*
 * Shows a list of launchable entries and either starts the one touched or, when the starting
 * intent carries a "dialer", "mailer", "sms" or "shortcut" extra of zero or more, asks for
 * confirmation and records the choice. onCreate turns the extras into a mode, fills the list
 * through showAppliList, and a row click either launches at once or opens a confirmation dialog.
 * The dialog reports back through onDialogPositiveClick with a request code, which picks one of
 * four select methods. Each select method saves a package name to shared preferences or writes a
 * shortcut row to the database, then finishes. The database opened in onCreate is closed in
 * onDestroy.
 */
package jp.ne.dorvoto.chukaihome.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.List;

import jp.ne.dorvoto.chukaihome.ApplicationManager;
import jp.ne.dorvoto.chukaihome.DataBaseManager;
import jp.ne.dorvoto.chukaihome.R;
import jp.ne.dorvoto.chukaihome.dialogfragment.AlertDialogFragment;
import jp.ne.dorvoto.chukaihome.model.ItemAppli;

public class AppliActivity extends Activity implements AlertDialogFragment.OkCancelListener {

    /**
     * The mode decides the title, which entries the list holds, and what a row click does; it is
     * set once in onCreate.
     */
    private final static int MODE_DEFAULT = 0;
    private final static int MODE_MAILER = 1;
    private final static int MODE_SMS = 2;
    private final static int MODE_SHORTCUT = 3;
    private final static int MODE_DIALER = 4;

    private static final int DIALOG_ALERT_MAILER = 1;
    private static final int DIALOG_ALERT_SMS = 2;
    private static final int DIALOG_ALERT_SHORTCUT = 3;
    /**
     * This equals MODE_DIALER, which is 4, so it stays distinct from request codes 1 to 3 and the
     * cases in onDialogPositiveClick do not collide.
     */
    private static final int DIALOG_ALERT_DIALER = MODE_DIALER;

    private DataBaseManager dbManager;
    private ApplicationManager applicationManager;

    private ArrayAdapter<ItemAppli> adapterAppliList;
    private ListView listAppli;
    private LinearLayout buttonBack;
    private TextView textAppliTitle;

    /**
     * The item touched is held here until the dialog answers, because the dialog callback only
     * receives the request code.
     */
    private ItemAppli mDialerItem, mMailerItem, mSmsItem, mShortcutItem;
    private int mMode = MODE_DEFAULT;
    /**
     * These four stay -1 when the matching extra is absent; a value of zero or more switches on
     * the matching mode.
     */
    private int mDialer = -1;
    private int mMailer = -1;
    private int mSms = -1;
    private int mShortcutNo = -1;

    private SharedPreferences sharedPreferences;
    private Resources res;


    /**
     * アクティビティが生成されたときに呼び出されます。<br>
     * 画面のデザイン（xml）を指定し、<br>
     * タイトルバーの文字を設定します。<br>
     * ListViewに配列定数を表示します。<br>
     * ListViewをタッチすると、アプリを起動します。<br>
     *
     * @param savedInstanceState 再生成の場合、前に画面が使っていたデータが返される
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appli);

        // データベースの設定
        dbManager = new DataBaseManager(this);
        dbManager.openDatabase();
        applicationManager = new ApplicationManager(this);

        Intent intent = getIntent();
        // mShortcutNo is kept for selectShortCutAppli, which turns it into the database row key.
        mShortcutNo = intent.getIntExtra("shortcut", -1);
        mDialer = intent.getIntExtra("dialer", -1);
        mMailer = intent.getIntExtra("mailer", -1);
        mSms = intent.getIntExtra("sms", -1);
        // When several extras are set, the first match wins in the order dialer, mailer, SMS,
        // shortcut; for example dialer=0 with shortcut=2 gives MODE_DIALER.
        if (mDialer >= 0) mMode = MODE_DIALER;
        else if (mMailer >= 0) mMode = MODE_MAILER;
        else if (mSms >= 0) mMode = MODE_SMS;
        else if (mShortcutNo >= 0) mMode = MODE_SHORTCUT;
        else mMode = MODE_DEFAULT;

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        res = getResources();

        buttonBack = findViewById(R.id.ButtonAppliBack);
        textAppliTitle = findViewById(R.id.TextViewAppliTitle);

        listAppli = findViewById(R.id.ListViewAppli);
        // The adapter must be attached before showAppliList runs, because that method fills this
        // adapter directly.
        adapterAppliList = new AppliListAdapter(this, R.layout.row_appli);
        listAppli.setAdapter(adapterAppliList);

        // 「戻る」ボタンがタッチされたとき
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // アクティビティを終了
                finish();
            }
        });

        // タイトルの設定
        switch (mMode) {
            // Each registration mode joins its own label with the appli_regist string; only the
            // default mode uses appli_start.
            case MODE_DIALER:
                textAppliTitle.setText(getString(R.string.dial) + getString(R.string.appli_regist));
                break;
            case MODE_MAILER:
                textAppliTitle.setText(getString(R.string.mail) + getString(R.string.appli_regist));
                break;
            case MODE_SMS:
                textAppliTitle.setText(getString(R.string.sms) + getString(R.string.appli_regist));
                break;
            case MODE_SHORTCUT:
                textAppliTitle.setText(getString(R.string.shortcut) + getString(R.string.appli_regist));
                break;
            default:
                textAppliTitle.setText(getString(R.string.appli_start));
        }

        // アプリのリスト作成
        showAppliList();


        // 項目を選択したときの処理
        listAppli.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                // 選択された項目を一時的に取得
                ItemAppli itemAppli = (ItemAppli) av.getItemAtPosition(pos);
                FragmentManager fm = getFragmentManager();

                // The four registration modes only store the item and open a dialog asking whether
                // to register it; nothing is saved until the positive button calls back.
                switch (mMode) {
                    case MODE_MAILER:
                        mMailerItem = itemAppli;
                        new AlertDialogFragment().newInstance(
                                DIALOG_ALERT_MAILER, getString(R.string.mail) + getString(R.string.appli_regist),
                                mMailerItem.getName() + " を登録しますか？")
                                .show(fm, null);
                        break;
                    case MODE_SMS:
                        mSmsItem = itemAppli;
                        new AlertDialogFragment().newInstance(
                                DIALOG_ALERT_SMS, getString(R.string.sms) + getString(R.string.appli_regist),
                                mSmsItem.getName() + " を登録しますか？")
                                .show(fm, null);
                        break;
                    case MODE_SHORTCUT:
                        mShortcutItem = itemAppli;
                        new AlertDialogFragment().newInstance(
                                DIALOG_ALERT_SHORTCUT, getString(R.string.shortcut) + getString(R.string.appli_regist),
                                mShortcutItem.getName() + " を登録しますか？")
                                .show(fm, null);
                        break;
                    case MODE_DIALER:
                        mDialerItem = itemAppli;
                        new AlertDialogFragment().newInstance(
                                DIALOG_ALERT_DIALER, getString(R.string.dial) + getString(R.string.appli_regist),
                                mDialerItem.getName() + " を登録しますか？")
                                .show(fm, null);
                        break;
                    default:
                        // In default mode an entry whose package field holds an http or https URL
                        // is opened with ACTION_VIEW. Every other entry is started through
                        // ApplicationManager with its package and activity names.
                        String pkgName = itemAppli.getPackageName();
                        String actName = itemAppli.getActivityName();
                        if (URLUtil.isHttpUrl(pkgName) || URLUtil.isHttpsUrl(pkgName)) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pkgName)));
                        } else {
                            // 選択されたアプリを起動
                            applicationManager.startAppli(pkgName, actName);
                        }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // onCreateで開いたデータベースを閉じる
        dbManager.close();
        // The database is closed before the superclass teardown, matching the open call in
        // onCreate.
        super.onDestroy();
    }


    /**
     * アプリケーションのリストを表示する準備をします。<br>
     * 配列定数の、アプリケーションのアクティビティ名、アイコン、名前をリストに追加します。<br>
     * その後、アンドロイド端末にインストールされたアプリをリストに追加します。
     */
    private void showAppliList() {
        // Clearing first means calling this again rebuilds the list rather than appending
        // duplicates.
        adapterAppliList.clear();

        // デフォルトのショートカットをリストに追加
        if (mMode == MODE_DEFAULT || mMode == MODE_SHORTCUT) {
            TypedArray iconArray = res.obtainTypedArray(R.array.default_shortcut_icon);
            TypedArray titleArray = res.obtainTypedArray(R.array.default_shortcut_title);
            TypedArray appliArray = res.obtainTypedArray(R.array.default_shortcut_appli);
            TypedArray actiArray = res.obtainTypedArray(R.array.default_shortcut_activity);
            // The four arrays are read in parallel by the same index, bounded by the icon array's
            // length. The title, package and activity arrays must therefore be at least that long.
            for (int i = 0; i < iconArray.length(); i++) {
                // An entry whose title is null or empty is skipped, so a blank slot in the title
                // array hides that built-in shortcut.
                if (titleArray.getString(i) == null || titleArray.getString(i).isEmpty()) {
                    // アプリ名が空なら、このショートカットを表示しない
                } else {
                    // Built-in entries carry the APPLI_DEFAULT flag, which getView uses to give
                    // them a different row style.
                    adapterAppliList.add(new ItemAppli(
                                    iconArray.getDrawable(i),
                                    titleArray.getString(i),
                                    appliArray.getString(i),
                                    actiArray.getString(i), res.getInteger(R.integer.APPLI_DEFAULT))
                    );
                }
            }
            // Each TypedArray is recycled once the loop is done, since it is not read after this.
            iconArray.recycle();
            titleArray.recycle();
            appliArray.recycle();
            actiArray.recycle();
        }


        // インストールされたアプリケーションのリストを取得
        Intent mainIntent = new Intent();
        PackageManager pm = getPackageManager();
        // The query intent matches the mode. Dial mode uses ACTION_DIAL. Mail and SMS use
        // ACTION_SENDTO with a bare mailto: or smsto: URI, so only apps handling that scheme
        // resolve. Every other mode lists launcher main activities.
        if (mMode == MODE_DIALER) {
            mainIntent = new Intent(Intent.ACTION_DIAL);
        } else if (mMode == MODE_MAILER) {
            mainIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        } else if (mMode == MODE_SMS) {
            mainIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        } else {
            // アプリケーションのリストを取得
            mainIntent.setAction(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        List<ResolveInfo> appliInfoList = pm.queryIntentActivities(mainIntent, 0);

        // アプリケーションの個数分、以下の処理を繰り返す
        for (ResolveInfo appliInfo : appliInfoList) {
            String packageName = appliInfo.activityInfo.packageName;
            String activityName = appliInfo.activityInfo.name;
            // This app's own package and the package named in the sharpdatabackup_pkg_name string
            // are left out of the list.
            if (packageName.equals(getPackageName()) || packageName.equals(getString(R.string.sharpdatabackup_pkg_name))) {
                continue;
            }

            // ItemAppliクラスのインスタンスを生成し、リストに追加
            adapterAppliList.add(
                    new ItemAppli(
                            appliInfo.loadIcon(pm),
                            appliInfo.loadLabel(pm).toString(),
                            packageName,
                            activityName, res.getInteger(R.integer.APPLI_NORMAL)
                    )
            );
            // 「packageName」はアプリのパッケージ名、
            // 「activityName」はアプリ内の実行するアクティビティ名。

        }
    }


    /**
     * The chosen package is stored under the dialer preference key. commit writes synchronously,
     * so the value is saved before the app is launched with no activity name and this screen
     * finishes.
     */
    private void selectDialerAppli() {
        String pkgName = mDialerItem.getPackageName();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getString(R.string.preference_key_dialer), pkgName);
        editor.commit();

        applicationManager.startAppli(pkgName, null);

        finish();
    }

    /**
     * Same steps as the dialer case, stored under the mailer preference key.
     */
    private void selectMailerAppli() {
        String pkgName = mMailerItem.getPackageName();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getString(R.string.preference_key_mailer), pkgName);
        editor.commit();

        applicationManager.startAppli(pkgName, null);

        finish();
    }

    /**
     * Same steps as the dialer case, stored under the SMS preference key.
     */
    private void selectSmsAppli() {
        String pkgName = mSmsItem.getPackageName();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getString(R.string.preference_key_sms), pkgName);
        editor.commit();

        applicationManager.startAppli(pkgName, null);

        finish();
    }

    /**
     * Package, name, activity, the icon as PNG bytes, and the flag are written, so a built-in
     * entry keeps its APPLI_DEFAULT flag in the stored row.
     */
    private void selectShortCutAppli() {
        ContentValues cv = new ContentValues();
        cv.put("PackageName", mShortcutItem.getPackageName());
        cv.put("AppliName", mShortcutItem.getName());
        cv.put("ActivityName", mShortcutItem.getActivityName());
        cv.put("PackageIcon", getByteArrayFromDrawable(mShortcutItem.getIcon()));
        cv.put("Flag", mShortcutItem.getFlg());

        // The row key is the shortcut extra plus one, so shortcut=0 updates key "1" and shortcut=2
        // updates key "3".
        dbManager.UpdateShortCut(cv, String.valueOf(mShortcutNo + 1));

        finish();
    }


    /**
     * byte配列からDrawableを生成します。
     *
     * @param drawable 画像のbyte配列
     * @return 生成したDrawable
     */
    public Drawable getDrawableFromByteArray(byte[] drawable) {

        // The whole array is decoded; the resulting drawable is built from the bitmap alone,
        // without a Resources object.
        Bitmap bitmap = BitmapFactory.decodeByteArray(drawable, 0, drawable.length);
        return new BitmapDrawable(bitmap);
    }


    /**
     * Drawableをbyte配列に変換します。
     *
     * @param drawable Drawableオブジェクト
     * @return 変換後のbyte配列
     */
    public byte[] getByteArrayFromDrawable(Drawable drawable) {

        // The drawable is drawn at its intrinsic width and height into an ARGB_8888 bitmap. That
        // bitmap is then PNG-encoded, and PNG is lossless, so the quality value of 100 has no
        // effect.
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );
        Canvas canvas = new Canvas(bitmap);
        // setBounds is needed so the drawable fills the whole canvas; without bounds it may draw
        // nothing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        ByteArrayOutputStream byteArrayOutputStreamIcon = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStreamIcon);

        return byteArrayOutputStreamIcon.toByteArray();
    }


    @Override
    public void onDialogPositiveClick(int requestCode) {
        // Any request code not listed here does nothing.
        switch (requestCode) {
            case DIALOG_ALERT_DIALER:
                selectDialerAppli();
                break;
            case DIALOG_ALERT_MAILER:
                selectMailerAppli();
                break;
            case DIALOG_ALERT_SMS:
                selectSmsAppli();
                break;
            case DIALOG_ALERT_SHORTCUT:
                selectShortCutAppli();
                break;
            default:
        }
    }

    /**
     * Cancelling only clears the shortcut item. The dialer, mailer and SMS items remain until the
     * next row click overwrites them.
     */
    @Override
    public void onDialogNegativeClick(int requestCode) {
        // キャンセル
        mShortcutItem = null;
    }


    /**
     * 一定のレイアウトに従ってアプリ情報を表示するためのアダプタクラス。
     */
    private class AppliListAdapter extends ArrayAdapter<ItemAppli> {

        private LayoutInflater inflater;
        private int layoutId;
        /**
         * These two fields are reassigned on every getView call, so they only refer to the row
         * currently being bound.
         */
        private ImageView imageIcon;
        private TextView textName;

        public AppliListAdapter(Context context, int layoutId) {
            // 基本の要素を引き継ぐ
            super(context, layoutId);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutId = layoutId;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 特定行(position)のデータを得る
            ItemAppli item = null;
            // A recycled row view is reused when given, and a new one is inflated only when none
            // is passed in.
            View view = convertView;
            if (view == null) {
                // 受け取ったビューがnullなら新しくビューを生成
                view = inflater.inflate(layoutId, parent, false);
            }

            // データをセットする
            imageIcon = view.findViewById(R.id.ImageViewAppliRowIcon);
            textName = view.findViewById(R.id.TextViewAppliRowName);

            // アイコン背景画像と位置を変更
            item = getItem(position);
            // Both branches set background, padding and text colour, so a recycled view never
            // keeps a previous row's style. Built-in rows get 4 pixels of icon padding and white
            // text; installed apps get none and black text.
            if (item.getFlg() == res.getInteger(R.integer.APPLI_DEFAULT)) {
                view.setBackgroundResource(R.drawable.button_appli_row_default_ripple);
                imageIcon.setPadding(4, 4, 4, 4);
                textName.setTextColor(res.getColor(R.color.white));
            } else {
                view.setBackgroundResource(R.drawable.button_appli_row_ripple);
                imageIcon.setPadding(0, 0, 0, 0);
                textName.setTextColor(res.getColor(R.color.black));
            }

            imageIcon.setImageDrawable(item.getIcon());
            textName.setText(item.getName());


            return view;
        }

    }

}
