package jp.cysavan.android.stackstockbooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.StackStub;

@RunWith(RobolectricTestRunner.class)
public class StackStockBooksTest {
    private static final String KOKORO = "9784101010014";
    private static final String BOTCHAN = "9784003101018";

    private StackStub stub;
    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        // the activities keep their state in static fields, which outlive one test
        for (Class<?> c : new Class<?>[] {StackStockBooks.class, Setting.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    if (f.getType() == String.class) {
                        f.set(null, "");
                    } else if (f.getType() == boolean.class) {
                        f.set(null, false);
                    }
                }
            }
        }
        stub = StackStub.start(Paths.get("stubs"));
        pref = RuntimeEnvironment.getApplication().getSharedPreferences("StackStockBooks", Activity.MODE_PRIVATE);
        saveUser("101", "taro", "taro-key");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void saveUser(String userId, String username, String accessKey) {
        pref.edit().putString("userId", userId).putString("username", username)
                .putString("accessKey", accessKey).commit();
    }

    // starts the app as the launcher does: from the manifest's MAIN/LAUNCHER activity
    private StackStockBooks launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Class<? extends Activity> activity = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        return (StackStockBooks) Robolectric.buildActivity(activity, main).setup().get();
    }

    private static ViewGroup root(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static View child(Activity activity, int... path) {
        View view = root(activity);
        for (int i : path) {
            view = ((ViewGroup) view).getChildAt(i);
        }
        return view;
    }

    private static TextView withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // the app talks to the web API off the UI thread: run the UI thread until the check holds
    private static void eventually(Runnable check) throws InterruptedException {
        for (int tries = 0; ; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                check.run();
                return;
            } catch (AssertionError | RuntimeException e) {
                if (tries == 500) {
                    throw e;
                }
            }
            Thread.sleep(10);
        }
    }

    // scans a book and waits until the screen shows the title that the web API answers
    private static void scan(StackStockBooks activity, String isbn13, String title) throws Exception {
        withText(root(activity), "読取").performClick();
        Intent scanIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", isbn13));
        eventually(() -> assertEquals(title, ((TextView) child(activity, 1)).getText().toString()));
    }

    private static void awaitDialog(String message) throws InterruptedException {
        eventually(() -> assertTrue(dialogMessage(), dialogMessage().contains(message)));
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void leaveUserName(Setting setting, String name) {
        EditText userText = (EditText) child(setting, 0, 1);
        userText.requestFocus();
        userText.setText(name);
        child(setting, 2, 1).requestFocus();
    }

    @Test
    public void launchShowsScanButtonAndHidesBookRows() throws Exception {
        StackStockBooks activity = launch();
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(View.VISIBLE, withText(root(activity), "読取").getVisibility());
        assertEquals(View.INVISIBLE, withText(root(activity), "登録・変更").getVisibility());
        for (int row = 4; row <= 6; row++) {
            assertEquals(View.INVISIBLE, child(activity, row).getVisibility());
        }
    }

    @Test
    public void scanStartsScannerOnceUntilItComesBack() throws Exception {
        StackStockBooks activity = launch();
        TextView scanButton = withText(root(activity), "読取");
        scanButton.performClick();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
        assertEquals(0, started.requestCode);
        scanButton.performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        scanButton.performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void scannedBookShowsWhetherTheSavedUserOwnsIt() throws Exception {
        StackStockBooks activity = launch();
        scan(activity, KOKORO, "こころ");
        TextView have = (TextView) child(activity, 2);
        assertEquals("持ってる", have.getText().toString());
        assertEquals(Color.rgb(0, 128, 0), have.getCurrentTextColor());
        assertEquals(60, ((BitmapDrawable) ((ImageView) child(activity, 3)).getDrawable()).getBitmap().getWidth());
        assertEquals("2010-04-01", ((TextView) child(activity, 4, 1)).getText().toString());
        assertEquals(2, ((Spinner) child(activity, 5, 1)).getSelectedItemPosition());
        assertTrue(((CheckBox) child(activity, 6, 1)).isChecked());
        assertEquals(View.VISIBLE, withText(root(activity), "登録・変更").getVisibility());

        scan(activity, BOTCHAN, "坊っちゃん");
        assertEquals("持ってない", have.getText().toString());
        assertEquals(Color.rgb(255, 0, 0), have.getCurrentTextColor());
        assertEquals(3, ((Spinner) child(activity, 5, 1)).getSelectedItemPosition());

        // a book that the web API doesn't know: the error, and the previous book is no longer shown
        scan(activity, "9780000000002", "");
        awaitDialog("FileNotFoundException");
        assertEquals(View.INVISIBLE, withText(root(activity), "登録・変更").getVisibility());
    }

    @Test
    public void registerChangesTheStock() throws Exception {
        StackStockBooks activity = launch();
        scan(activity, KOKORO, "こころ");
        ((Spinner) child(activity, 5, 1)).setSelection(1);
        withText(root(activity), "登録・変更").performClick();
        awaitDialog("登録・更新に成功しました");

        ((Spinner) child(activity, 5, 1)).setSelection(0);
        scan(activity, KOKORO, "こころ");
        eventually(() -> assertEquals(1, ((Spinner) child(activity, 5, 1)).getSelectedItemPosition()));
    }

    @Test
    public void registerWithWrongKeyOrNoServerChangesNothing() throws Exception {
        saveUser("101", "taro", "wrong-key");
        StackStockBooks activity = launch();
        scan(activity, KOKORO, "こころ");
        ((Spinner) child(activity, 5, 1)).setSelection(1);
        withText(root(activity), "登録・変更").performClick();
        awaitDialog("登録・更新に失敗しました");
        scan(activity, KOKORO, "こころ");
        eventually(() -> assertEquals(2, ((Spinner) child(activity, 5, 1)).getSelectedItemPosition()));

        stub.stop();
        withText(root(activity), "登録・変更").performClick();
        awaitDialog("Exception");
    }

    @Test
    public void settingFromMenuLooksUpSavesAndIsUsedByTheNextScan() throws Exception {
        StackStockBooks activity = launch();
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, 1, 0));
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Setting.class.getName(), started.intent.getComponent().getClassName());

        // the name is typed and 保存 tapped while the name field still has the focus
        Setting setting = Robolectric.buildActivity(Setting.class, started.intent).setup().get();
        ((EditText) child(setting, 2, 1)).setText("hanako-key");
        child(setting, 0, 1).requestFocus();
        ((EditText) child(setting, 0, 1)).setText("hanako");
        withText(root(setting), "保存").performClick();
        eventually(() -> assertTrue(setting.isFinishing()));
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        assertEquals("102", pref.getString("userId", ""));
        assertEquals("hanako", pref.getString("username", ""));
        assertEquals("hanako-key", pref.getString("accessKey", ""));

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        scan(activity, KOKORO, "こころ");
        assertEquals("2010-06-03", ((TextView) child(activity, 4, 1)).getText().toString());
        assertEquals(1, ((Spinner) child(activity, 5, 1)).getSelectedItemPosition());

        // a book that this user has no stock of shows today's date and the first state, not the last book's
        scan(activity, BOTCHAN, "坊っちゃん");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), ((TextView) child(activity, 4, 1)).getText().toString());
        assertEquals(0, ((Spinner) child(activity, 5, 1)).getSelectedItemPosition());
    }

    @Test
    public void settingShowsUnknownUserAndCancelStoresNothing() throws Exception {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        leaveUserName(setting, "nobody");
        TextView error = (TextView) child(setting, 1);
        eventually(() -> assertEquals("登録されていないユーザ名です。", error.getText().toString()));
        assertEquals(Color.rgb(192, 0, 0), error.getCurrentTextColor());

        ((EditText) child(setting, 2, 1)).setText("other-key");
        withText(root(setting), "取消").performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setting).getResultCode());
        assertEquals("taro", pref.getString("username", ""));
        assertEquals("taro-key", pref.getString("accessKey", ""));

        // saving that name keeps no user id of the name before it
        Setting again = Robolectric.buildActivity(Setting.class).setup().get();
        leaveUserName(again, "nobody");
        withText(root(again), "保存").performClick();
        eventually(() -> assertTrue(again.isFinishing()));
        assertEquals("nobody", pref.getString("username", ""));
        assertEquals("", pref.getString("userId", ""));
    }
}
