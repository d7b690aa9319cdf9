/*
 * Lets the user edit a user name and an access key, looks up the user ID for that name through the
 * web API, and stores all three in the "StackStockBooks" preferences. onCreate loads the stored
 * values into static fields and builds the form in code. When the name field loses focus, its
 * focus handler queues the lookup on a single-thread executor. The save button queues its
 * preference write on the same executor, so the write runs only after any lookup queued before it.
 * Save returns RESULT_OK and cancel returns RESULT_CANCELED to the starting activity, which
 * reloads preferences only on OK.
 */
package jp.cysavan.android.stackstockbooks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Setting extends Activity {
    private static SharedPreferences pref;

    /**
     * Working copies of the stored values. onCreate overwrites them from preferences, the focus
     * handler and the lookup change username and userId, and the save listener writes all three
     * back.
     */
    private static String userId = "";
    private static String accessKey = "";
    private static String username = "";

    // ユーザIDの照会と保存は UI スレッドの外で、この順に行う
    private static final Executor worker = Executors.newSingleThreadExecutor();

    // 画面パーツ
    private EditText userText;
    private EditText keyText;
    private Button saveButton;
    private Button cancelButton;
    private TextView userLabelView;
    private TextView keyLabelView;
    private TextView errorMessageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same file name and keys that StackStockBooks.loadPreferences reads, so a saved value is
        // seen there after a reload; a missing key yields the empty string.
        pref = getSharedPreferences("StackStockBooks", MODE_PRIVATE);
        userId = pref.getString("userId", "");
        accessKey = pref.getString("accessKey", "");
        username = pref.getString("username", "");

        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.rgb(255, 255, 255));
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);
        errorMessageView = new TextView(this);
        LinearLayout userLayout = new LinearLayout(this);
        LinearLayout keyLayout = new LinearLayout(this);
        LinearLayout buttonLayout = new LinearLayout(this);
        layout.addView(userLayout);
        // The error line sits between the name row and the key row, so a failed lookup is reported
        // right under the name.
        layout.addView(errorMessageView);
        layout.addView(keyLayout);
        layout.addView(buttonLayout);

        userLabelView = new TextView(this);
        userLabelView.setTextScaleX(1);
        userLabelView.setTextColor(Color.rgb(0, 0, 0));
        userLabelView.setLayoutParams(new LinearLayout.LayoutParams(
                        100, 50));
        userLabelView.setText("ユーザ名：");

        // Anonymous EditText subclass whose only change is to run the user ID lookup from
        // onFocusChanged.
        userText = new EditText(this) {
            @Override
            protected void onFocusChanged(boolean focused, int direction,
                    Rect previouslyFocusedRect) {

                // フォーカスが外れ、ユーザ名が変わったときのみユーザIDを取得する
                if (!focused && !username.equals(getText().toString().trim())) {
                    // username is updated before the lookup is queued, so losing focus again with
                    // the same text does not repeat the lookup. For example, with "alice" stored
                    // and " bob " typed, the trimmed "bob" differs and a lookup is queued; a
                    // second blur with "bob" takes the else branch and only clears the message.
                    username = getText().toString().trim();
                    // The local copy keeps the name typed at this moment for the background task,
                    // even if username changes before the task runs.
                    String name = username;
                    worker.execute(new Runnable() {
                        public void run() {
                            try {
                                // The network call runs on the worker thread; getUserId throws on
                                // HTTP or JSON failure, which the catch below handles.
                                userId = getUserId(name);
                            } catch (Exception e) {
                                // 前のユーザ名のユーザIDを新しいユーザ名と組にしない
                                userId = "";
                                e.printStackTrace();
                            }
                            // View changes must happen on the UI thread, so the result check is
                            // posted back there.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    errorMessageView.setTextColor(Color.rgb(192, 0, 0));
                                    // Only an empty ID writes a message; on success the colour
                                    // changes but any existing text is left as it was.
                                    if (userId.length() == 0) {
                                        errorMessageView.setText("登録されていないユーザ名です。");
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // Reached when the field gains focus or loses it with an unchanged name, and
                    // clears any earlier lookup error.
                    errorMessageView.setText("");
                }
                // Default focus handling still runs after the lookup decision.
                super.onFocusChanged(focused, direction, previouslyFocusedRect);
            }
        };
        userText.setTextScaleX(1);
        userText.setTextColor(Color.rgb(0, 0, 0));
        userText.setText(username);
        userText.setLayoutParams(new LinearLayout.LayoutParams(
                        200, 50));
        userText.setSingleLine();
        userLayout.addView(userLabelView);
        userLayout.addView(userText);

        keyLabelView = new TextView(this);
        keyLabelView.setTextScaleX(1);
        keyLabelView.setTextColor(Color.rgb(0, 0, 0));
        keyLabelView.setLayoutParams(new LinearLayout.LayoutParams(
                        100, 50));
        keyLabelView.setText("アクセスキー：");
        keyText = new EditText(this);
        keyText.setTextScaleX(1);
        keyText.setTextColor(Color.rgb(0, 0, 0));
        keyText.setSingleLine();
        keyText.setText(accessKey);
        keyText.setLayoutParams(new LinearLayout.LayoutParams(
                        200, 50));
        keyLayout.addView(keyLabelView);
        keyLayout.addView(keyText);

        saveButton = new Button(this);
        // The listener fields are set by instance initialisers at construction, before onCreate
        // runs, so they are not null here even though they are declared lower down.
        saveButton.setOnClickListener(saveListener);
        saveButton.setLayoutParams(new LinearLayout.LayoutParams(120, 50));
        saveButton.setText("保存");
        cancelButton = new Button(this);
        cancelButton.setOnClickListener(cancelListener);
        cancelButton.setLayoutParams(new LinearLayout.LayoutParams(120, 50));
        cancelButton.setText("取消");
        buttonLayout.addView(saveButton);
        buttonLayout.addView(cancelButton);
    }

    // ユーザ名からユーザIDを取得する。
    private static String getUserId(String username) throws Exception {
        // The name is appended directly to the user-by-name path with a ".json" suffix and fetched
        // through the shared GET helper.
        byte[] body = StackStockBooks.getHttpData("http://stack.nayutaya.jp/api/user/name/"
                        + username + ".json");

        // The body is decoded with the platform default charset. The reply must contain
        // response.user.user_id; if any level is missing, a JSONException is thrown, and the
        // caller treats that as an unknown user.
        JSONObject json = new JSONObject(new String(body));
        return json.getJSONObject("response").getJSONObject("user")
        .getString("user_id");
    }

    // 取消イベントリスナ
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            // RESULT_CANCELED makes the caller skip reloading preferences, so edits are discarded.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    };

    // 保存イベントリスナ
    private View.OnClickListener saveListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The key is read at click time on the UI thread; unlike the name, it needs no lookup.
            accessKey = keyText.getText().toString().trim();
            // 入力中のユーザ名もフォーカスを外して照会し、照会が済んでから保存する
            userText.clearFocus();
            // Because the executor has a single thread, this task cannot start until a lookup
            // queued by clearFocus has finished, so the userId saved matches the username saved
            // with it.
            worker.execute(new Runnable() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("userId", userId);
                            editor.putString("username", username);
                            editor.putString("accessKey", accessKey);
                            // commit writes synchronously before finish, so the caller's
                            // loadPreferences in onActivityResult reads the new values.
                            editor.commit();

                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    });
                }
            });
        }
    };
}
