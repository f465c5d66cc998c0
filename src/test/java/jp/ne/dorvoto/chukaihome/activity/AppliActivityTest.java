/*
 * Robolectric tests that drive AppliActivity through its intent extras and check what it shows,
 * launches and stores. Before each test, installApps registers five fake apps in the shadow
 * package manager with launcher filters, and some also answer dial or sendto intents. Helpers
 * start the activity, read its list adapter, tap rows and answer the confirmation dialog. Results
 * are read from the started-intent queue, the default shared preferences and the ShortCut table.
 */
package jp.ne.dorvoto.chukaihome.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ne.dorvoto.chukaihome.DataBaseManager;
import jp.ne.dorvoto.chukaihome.R;
import jp.ne.dorvoto.chukaihome.model.ItemAppli;

@RunWith(RobolectricTestRunner.class)
public class AppliActivityTest {
    private static final String NOTES = "com.example.notes";
    private static final String PHONE = "com.example.phone";
    private static final String MAIL = "com.example.mail";
    private static final String SMS = "com.example.sms";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences of the test application, where a confirmed dialer, mailer or sms
     * choice is expected under its preference key.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void installApps() {
        // Installed with only a launcher filter, so it appears in the general list but in none of
        // the dial or send modes.
        install(NOTES);
        // Also launchable, yet the launcher-list assertion below expects it to be left out of the
        // installed entries.
        install(app.getString(R.string.sharpdatabackup_pkg_name));
        install(PHONE, new IntentFilter(Intent.ACTION_DIAL));
        // The data scheme separates the two SENDTO apps, so mail mode matches only MAIL and sms
        // mode only SMS.
        install(MAIL, filter(Intent.ACTION_SENDTO, "mailto"));
        install(SMS, filter(Intent.ACTION_SENDTO, "smsto"));
    }

    /** The launcher entry opens the default list, built-in shortcuts first. */
    @Test
    public void launcherEntryListsBuiltInsThenInstalledApps() {
        // An app whose label is styled text is listed under that text.
        SpannableString styled = new SpannableString(label(NOTES));
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, styled.length(), 0);
        // Relabels NOTES with bold styled text; its row name must later still equal the plain text
        // "notes".
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName(NOTES, NOTES + ".Main")).nonLocalizedLabel = styled;
        // Resolves the app's own launcher intent so the activity starts as a home tap would, with
        // no mode extras.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AppliActivity.class.getName(), launch.getComponent().getClassName());
        AppliActivity activity = Robolectric.buildActivity(AppliActivity.class, launch).setup().get();

        assertEquals(app.getString(R.string.appli_start), title(activity));
        List<ItemAppli> items = items(activity);
        // Positions 0 and 1 are the built-in settings and web entries; every later row must carry
        // the normal flag.
        assertEquals(Arrays.asList("設定", "ウェブ"), Arrays.asList(items.get(0).getName(), items.get(1).getName()));
        List<String> installed = new ArrayList<>();
        for (ItemAppli item : items.subList(2, items.size())) {
            assertEquals(app.getResources().getInteger(R.integer.APPLI_NORMAL), item.getFlg());
            installed.add(item.getPackageName());
        }
        assertEquals(app.getResources().getInteger(R.integer.APPLI_DEFAULT), items.get(0).getFlg());
        // Sorting removes dependence on the activity's ordering; the expected list omits both the
        // backup package and this launcher's own package.
        installed.sort(null);
        assertEquals(Arrays.asList(MAIL, NOTES, PHONE, SMS), installed);
        assertEquals(label(NOTES), items.get(position(activity, NOTES)).getName());

        // A recycled row takes the look of its new item.
        ListView list = activity.findViewById(R.id.ListViewAppli);
        // A null convertView forces a fresh row, here for the built-in settings entry: white text
        // and 4 pixels of icon padding.
        View row = list.getAdapter().getView(0, null, list);
        TextView name = row.findViewById(R.id.TextViewAppliRowName);
        ImageView icon = row.findViewById(R.id.ImageViewAppliRowIcon);
        assertEquals(app.getColor(R.color.white), name.getCurrentTextColor());
        assertEquals(4, icon.getPaddingLeft());
        // Passing that row back for position 2, an installed app, must reuse the same view and
        // reset colour, padding and name rather than keep the built-in look.
        assertEquals(row, list.getAdapter().getView(2, row, list));
        assertEquals(app.getColor(R.color.black), name.getCurrentTextColor());
        assertEquals(0, icon.getPaddingLeft());
        assertEquals(items.get(2).getName(), name.getText().toString());
    }

    /** Installed apps and built-in apps start by component, a built-in web entry opens its URL. */
    @Test
    public void tapLaunchesAppOrOpensWebPage() {
        // No extra means the plain launch list, so taps open apps instead of asking to register
        // them.
        AppliActivity activity = start(null, 0);

        click(activity, position(activity, NOTES));
        // Each nextStarted call pops one intent from the shadow's queue, so each tap is checked
        // against the intent it caused.
        assertEquals(new ComponentName(NOTES, NOTES + ".Main"), nextStarted(activity).getComponent());

        click(activity, 0);
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.Settings"),
                nextStarted(activity).getComponent());

        // Row 1, the web entry, opens a URL with ACTION_VIEW rather than naming a component.
        click(activity, 1);
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.example.com/"), view.getData());
    }

    @Test
    public void backClosesTheScreen() {
        AppliActivity activity = start(null, 0);
        activity.findViewById(R.id.ButtonAppliBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registersTheDialer() {
        registers("dialer", R.string.dial, PHONE, R.string.preference_key_dialer);
    }

    @Test
    public void registersTheMailer() {
        registers("mailer", R.string.mail, MAIL, R.string.preference_key_mailer);
    }

    @Test
    public void registersTheSmsApp() {
        registers("sms", R.string.sms, SMS, R.string.preference_key_sms);
    }

    /** Slot n is record n+1, written the first time and replaced after that. */
    @Test
    public void registersAShortcutSlot() {
        // Slot 2 should write record 3, because the stored _id is the slot plus one.
        AppliActivity activity = start("shortcut", 2);
        assertEquals(app.getString(R.string.shortcut) + app.getString(R.string.appli_regist), title(activity));
        // Shortcut mode still offers the built-in entries, unlike the dialer, mailer and sms
        // modes, whose lists hold only the matching app.
        assertEquals("設定", items(activity).get(0).getName());

        int notes = position(activity, NOTES);
        answer(activity, notes, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, shortcuts().getCount());

        // After a cancel left the table empty, confirming writes the record and closes the screen.
        answer(activity, notes, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        Cursor record = shortcuts();
        assertEquals(1, record.getCount());
        record.moveToFirst();
        assertEquals(3, record.getInt(0));
        assertEquals(Arrays.asList(NOTES, "notes", NOTES + ".Main"),
                Arrays.asList(record.getString(1), record.getString(2), record.getString(3)));
        // The stored icon must equal the bytes getByteArrayFromDrawable yields for the same row's
        // icon, which requires the encoding to give the same bytes each time.
        assertArrayEquals(activity.getByteArrayFromDrawable(items(activity).get(notes).getIcon()), record.getBlob(4));
        assertEquals(app.getResources().getInteger(R.integer.APPLI_NORMAL), record.getInt(5));

        // A second visit to slot 2 must replace record 3 rather than add one; a web entry stores
        // its URL in the PackageName column, with the default flag.
        AppliActivity again = start("shortcut", 2);
        answer(again, 1, AlertDialog.BUTTON_POSITIVE);
        record = shortcuts();
        assertEquals(1, record.getCount());
        record.moveToFirst();
        assertEquals(3, record.getInt(0));
        assertEquals("https://www.example.com/", record.getString(1));
        assertEquals(app.getResources().getInteger(R.integer.APPLI_DEFAULT), record.getInt(5));
    }

    /** An extra of -1 is not set, and the first of dialer, mailer, sms, shortcut wins. */
    @Test
    public void firstSetExtraChoosesTheMode() {
        // dialer is -1 and counts as unset, so mailer, next in order, wins over the later sms and
        // shortcut extras even though all three are 0.
        Intent intent = new Intent(app, AppliActivity.class)
                .putExtra("dialer", -1).putExtra("mailer", 0).putExtra("sms", 0).putExtra("shortcut", 0);
        AppliActivity activity = Robolectric.buildActivity(AppliActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.mail) + app.getString(R.string.appli_regist), title(activity));
        assertEquals(Arrays.asList(MAIL), packages(activity));
    }

    @Test
    public void iconBytesRoundTrip() {
        AppliActivity activity = start(null, 0);
        Drawable icon = items(activity).get(0).getIcon();

        byte[] png = activity.getByteArrayFromDrawable(icon);
        // The bytes start with the PNG signature, so icons are saved as PNG.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        Drawable rebuilt = activity.getDrawableFromByteArray(png);

        // Size and three sampled pixels must survive encoding and decoding; sampling x 47 needs
        // the icon to be at least 48 pixels wide.
        assertEquals(icon.getIntrinsicWidth(), rebuilt.getIntrinsicWidth());
        assertEquals(icon.getIntrinsicHeight(), rebuilt.getIntrinsicHeight());
        Bitmap before = ((BitmapDrawable) icon).getBitmap();
        Bitmap after = ((BitmapDrawable) rebuilt).getBitmap();
        for (int[] p : new int[][]{{24, 24}, {0, 0}, {47, 24}}) {
            assertEquals(before.getPixel(p[0], p[1]), after.getPixel(p[0], p[1]));
        }
    }

    /**
     * Shared body of the dialer, mailer and sms tests: the list must hold only the matching app,
     * and cancelling leaves preferences and the screen untouched. Confirming saves the package
     * name under the mode's key, starts that app and finishes.
     */
    private void registers(String extra, int titleId, String pkg, int keyId) {
        AppliActivity activity = start(extra, 0);
        assertEquals(app.getString(titleId) + app.getString(R.string.appli_regist), title(activity));
        assertEquals(Arrays.asList(pkg), packages(activity));
        String key = app.getString(keyId);

        // The confirmation text is the app's label followed by a fixed Japanese question.
        AlertDialog dialog = answer(activity, 0, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(label(pkg) + " を登録しますか？",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(preferences.contains(key));
        assertFalse(activity.isFinishing());

        answer(activity, 0, AlertDialog.BUTTON_POSITIVE);
        assertEquals(pkg, preferences.getString(key, null));
        assertEquals(new ComponentName(pkg, pkg + ".Main"), nextStarted(activity).getComponent());
        assertTrue(activity.isFinishing());
    }

    /** Taps a row, then the confirm dialog's button; returns the dialog. */
    private AlertDialog answer(AppliActivity activity, int position, int button) {
        click(activity, position);
        // Idling lets the dialog fragment show before the latest dialog is fetched; the second
        // idle lets whatever the button click posted finish before assertions.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * A null extra starts the activity with no mode; otherwise one int extra selects the mode,
     * such as a shortcut slot number.
     */
    private AppliActivity start(String extra, int value) {
        Intent intent = new Intent(app, AppliActivity.class);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        return Robolectric.buildActivity(AppliActivity.class, intent).setup().get();
    }

    private void install(String pkg, IntentFilter... filters) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        packageManager.addActivityIfNotPresent(component).nonLocalizedLabel = label(pkg);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter makes the package launchable and listable; any further filters
        // add dial or sendto matches.
        packageManager.addIntentFilterForActivity(component, launcher);
        for (IntentFilter filter : filters) {
            packageManager.addIntentFilterForActivity(component, filter);
        }
    }

    /** An installed app's label: the last part of its package name. */
    private static String label(String pkg) {
        // Example: "com.example.notes" gives "notes"; a name with no dot comes back whole, since
        // lastIndexOf gives -1.
        return pkg.substring(pkg.lastIndexOf('.') + 1);
    }

    private static IntentFilter filter(String action, String scheme) {
        IntentFilter filter = new IntentFilter(action);
        filter.addDataScheme(scheme);
        return filter;
    }

    private static String title(AppliActivity activity) {
        return ((TextView) activity.findViewById(R.id.TextViewAppliTitle)).getText().toString();
    }

    private static List<ItemAppli> items(AppliActivity activity) {
        ListView list = activity.findViewById(R.id.ListViewAppli);
        List<ItemAppli> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add((ItemAppli) list.getItemAtPosition(i));
        }
        return items;
    }

    private static List<String> packages(AppliActivity activity) {
        List<String> packages = new ArrayList<>();
        for (ItemAppli item : items(activity)) {
            packages.add(item.getPackageName());
        }
        return packages;
    }

    private static int position(AppliActivity activity, String pkg) {
        return packages(activity).indexOf(pkg);
    }

    private static void click(AppliActivity activity, int position) {
        ListView list = activity.findViewById(R.id.ListViewAppli);
        // No row view is passed, and the position doubles as the item id.
        list.performItemClick(null, position, position);
    }

    private static Intent nextStarted(AppliActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private Cursor shortcuts() {
        // Opens a separate helper on the same database file, so it sees rows the activity wrote;
        // the SELECT order fixes the column indices that the tests read.
        return new DataBaseManager(app).getReadableDatabase().rawQuery(
                "SELECT _id, PackageName, AppliName, ActivityName, PackageIcon, Flag FROM ShortCut", null);
    }
}
