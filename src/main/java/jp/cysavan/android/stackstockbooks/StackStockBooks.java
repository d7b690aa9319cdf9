/*
 * Main screen that scans a book barcode with an external scanner activity and fetches the book and
 * every user's stock entries from the web API. It shows the title, the cover, whether the
 * configured user owns the book, and that user's state, public flag and date, and can post changes
 * back. Book and settings data live in static fields: worker-thread tasks fill them in
 * (getBookInfo, the cover fetch), and redraw copies them into the views on the UI thread. All
 * network work runs one task at a time on a single-thread executor, and results and errors reach
 * the screen through runOnUiThread or showDialog. The options menu opens Setting; when it returns
 * OK, the user ID, name and key are reloaded.
 */
package jp.cysavan.android.stackstockbooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class StackStockBooks extends Activity {
    private static SharedPreferences pref;
    /**
     * One pattern is used to display the date, to parse the API's date field and to format the
     * date sent on update, so a fetched date is posted back in the same form.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    // 状態を表す文字列定数
    private static final String STATE_UNREAD = "unread";
    /**
     * These strings are compared with the API's state field. In update they are placed in the same
     * order as the spinner items, positions 0 to 3.
     */
    private static final String STATE_READING = "reading";
    private static final String STATE_READ = "read";
    private static final String STATE_WISH = "wish";

    // 各画面部品の中身
    private static String title = "";
    /**
     * Set to the scanned code first and then replaced by the response's isbn10. Whatever it holds
     * is the identifier that update posts.
     */
    private static String asin = "";
    private static String isbn13 = "";
    private static Date date = new Date();
    private static String state = "";
    private static String imageUri = "";
    /**
     * True only when the configured user has an entry whose state is not the wish state.
     */
    private static boolean haveBook = false;
    private static boolean _public;
    private static String userId = "";
    private static String username = "";
    private static String accessKey = "";

    /**
     * Guard that stops a second scanner launch while one is pending; it is cleared when the
     * scanner returns.
     */
    private static boolean readCode = false;
    /**
     * Cover image; null when the fetch or the decode fails, and setImageBitmap(null) then shows no
     * image.
     */
    private static Bitmap bitmap = null;

    // Web API との通信は UI スレッドの外で、1 件ずつ順に行う
    private static final Executor worker = Executors.newSingleThreadExecutor();

    /**
     * Base path for stock lookups; the scanned code and "/stocks.json" are appended to it.
     */
    final static private String URL = "http://stack.nayutaya.jp/api/book/isbn13/";

    // メニューの定数
    private static final int MENU_SETTING = 1;

    // 画面部品のオブジェクト
    private Button entryButton;
    private Button scannerButton;
    private TextView titleView;
    private TextView entryDateLabelView;
    private TextView haveView;
    private TextView entryDateView;
    private ImageView imageView;
    /**
     * Static so that the static update() can read the selection from the worker thread.
     */
    private static Spinner stateListView;
    private TextView stateLabelView;
    private TextView publicLabelView;
    private static CheckBox publicCheckBox;
    /**
     * Set in onCreate so that static code running on the worker thread has an Activity for dialogs
     * and UI posts.
     */
    private static Activity currentActivity;
    LinearLayout entryDateLayout;
    LinearLayout stateLayout;
    LinearLayout publicLayout;

    private static final int QR_CODE_SCANNER = 0;

    // 共通設定の読み込み
    void loadPreferences() {
        // Same file and keys that Setting writes; keys never saved read as empty strings.
        pref = getSharedPreferences("StackStockBooks", MODE_PRIVATE);
        userId = pref.getString("userId", "");
        username = pref.getString("username", "");
        accessKey = pref.getString("accessKey", "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルバーを非表示にする
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Must be set before any worker task can call showDialog with it.
        StackStockBooks.currentActivity = this;

        loadPreferences();

        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.rgb(255, 255, 255));
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(buttonLayout);

        scannerButton = new Button(this);
        scannerButton.setText("読取");
        scannerButton.setOnClickListener(scannerButtonListener);
        scannerButton.setLayoutParams(new LinearLayout.LayoutParams(160, 50));
        buttonLayout.addView(scannerButton);

        entryButton = new Button(this);
        entryButton.setText("登録・変更");
        entryButton.setOnClickListener(entryButtonListener);
        entryButton.setLayoutParams(new LinearLayout.LayoutParams(
                        160, 50));
        // Hidden until a title has been loaded; redraw switches it and the detail rows together.
        entryButton.setVisibility(View.INVISIBLE);
        buttonLayout.addView(entryButton);

        titleView = new TextView(this);
        titleView.setTextScaleX(1);
        titleView.setTextColor(Color.rgb(0, 0, 0));
        // Views start from the static fields, so a recreated activity still shows the last book
        // loaded in this process.
        titleView.setText(title);
        layout.addView(titleView);

        haveView = new TextView(this);
        haveView.setTextScaleX(2);
        layout.addView(haveView);

        imageView = new ImageView(this);
        imageView.setImageBitmap(bitmap);
        setLLParams(imageView);
        layout.addView(imageView);

        entryDateLayout = new LinearLayout(this);
        entryDateLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        entryDateLayout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(entryDateLayout);

        entryDateLabelView = new TextView(this);
        entryDateLabelView.setTextColor(Color.BLACK);
        entryDateLabelView.setTextSize(20);
        entryDateLabelView.setText("登録日：");
        setLLParams(entryDateLabelView);
        entryDateLayout.addView(entryDateLabelView);

        entryDateView = new TextView(this);
        entryDateView.setTextSize(20);
        entryDateView.setTextColor(Color.BLACK);
        entryDateView.setText(sdf.format(date));
        setLLParams(entryDateView);
        entryDateLayout.addView(entryDateView);

        stateLayout = new LinearLayout(this);
        stateLayout.setBackgroundColor(Color.rgb(255, 255, 255));
        stateLayout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(stateLayout);

        stateLabelView = new TextView(this);
        stateLabelView.setTextColor(Color.BLACK);
        stateLabelView.setTextSize(20);
        stateLabelView.setText("状態：");
        stateLayout.addView(stateLabelView);

        stateListView = new Spinner(this);
        String[] stateList = {
                        "未だ読んでない", "今読んでいる", "もう読み終えた", "いつか欲しい"
        };
        // Label order matches the state order in update and the index mapping in redraw.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                        R.layout.statelist, stateList);
        stateListView.setAdapter(adapter);
        stateListView.setSelection(0);
        stateLayout.addView(stateListView);

        publicLayout = new LinearLayout(this);
        publicLayout.setBackgroundColor(Color.WHITE);
        publicLayout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(publicLayout);

        publicLabelView = new TextView(this);
        publicLabelView.setTextColor(Color.BLACK);
        publicLabelView.setTextSize(20);
        publicLabelView.setText("公開：");
        publicLayout.addView(publicLabelView);

        publicCheckBox = new CheckBox(this);
        publicLayout.addView(publicCheckBox);

        redraw();
    }

    // オプションメニューの作成
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // MENU_SETTING is both the item id and the request code used below, so Setting's result
        // comes back to the MENU_SETTING case in onActivityResult.
        menu.add(0, MENU_SETTING, 0, R.string.menu_setting)
        .setIcon(android.R.drawable.ic_menu_set_as);
        return true;
    }

    // メニュー選択時の処理
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()){
            case MENU_SETTING:
                intent = new Intent(this, Setting.class);
                startActivityForResult(intent, MENU_SETTING);
                break;
        }
        return true;
    }

    // 画面部品を setText() で再描画する。
    public void redraw() {
        try {
            titleView.setText(title);
            titleView.setTextScaleX(1);
            setLLParams(titleView);
            haveView.setTextScaleX(2);
            // An empty title, for example after a failed lookup, hides the entry button and the
            // date, state and public rows.
            if (title.length() > 0) {
                entryButton.setVisibility(View.VISIBLE);
                entryDateLayout.setVisibility(View.VISIBLE);
                stateLayout.setVisibility(View.VISIBLE);
                publicLayout.setVisibility(View.VISIBLE);
                if (haveBook) {
                    haveView.setTextColor(Color.rgb(0, 128, 0));
                    haveView.setText("持ってる");
                } else {
                    haveView.setTextColor(Color.rgb(255, 0, 0));
                    haveView.setText("持ってない");
                }
            } else {
                entryButton.setVisibility(View.INVISIBLE);
                entryDateLayout.setVisibility(View.INVISIBLE);
                stateLayout.setVisibility(View.INVISIBLE);
                publicLayout.setVisibility(View.INVISIBLE);
                haveView.setText("");
            }
            setLLParams(haveView);
            entryDateView.setText(sdf.format(date));
            // Maps the state string to a spinner index, for example "reading" to 1. An
            // unrecognised state leaves the current selection unchanged.
            if (state.equals(STATE_UNREAD)) {
                stateListView.setSelection(0);
            } else if (state.equals(STATE_READING)) {
                stateListView.setSelection(1);
            } else if (state.equals(STATE_READ)) {
                stateListView.setSelection(2);
            } else if (state.equals(STATE_WISH)) {
                stateListView.setSelection(3);
            }
            publicCheckBox.setChecked(_public);
            imageView.setImageBitmap(bitmap);
            setLLParams(imageView);
        } catch (Exception e) {
        }
    }

    // 別 Activity を起動したときに起動時した Activity から呼ばれる
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Routes by the request code passed to startActivityForResult: 0 for the scanner, 1 for
        // settings.
        switch (requestCode) {
            case QR_CODE_SCANNER:
                // スキャナから戻ったら再度読み取りできるようにする
                readCode = false;
                if (resultCode == RESULT_OK) {
                    // SCAN_RESULT carries the decoded barcode text.
                    String contents = intent.getStringExtra("SCAN_RESULT");
                    worker.execute(new Runnable() {
                        public void run() {
                            try {
                                // The scanned code is kept even if the lookup fails; on success
                                // getBookInfo overwrites it with the book's isbn10.
                                asin = contents;
                                getBookInfo(URL + contents + "/stocks.json");
                            } catch (Exception e) {
                                // 取得できなかったときは前の書籍を表示したままにしない
                                title = "";
                                // With imageUri empty, the cover fetch below fails on URL
                                // construction and leaves bitmap null, so no old cover remains.
                                imageUri = "";
                                showDialog(currentActivity, "result", e.toString());
                                e.printStackTrace();
                            }
                            // The cover is fetched after every lookup, failed or not.
                            // decodeByteArray returns null for data it cannot decode, which also
                            // clears the image.
                            try {
                                byte[] data = getHttpData(imageUri);
                                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                            } catch (Exception e) {
                                bitmap = null;
                            }
                            // Views are only touched on the UI thread, after all static fields for
                            // this scan have been set.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    redraw();
                                    readCode = false;
                                }
                            });
                        }
                    });
                }
                break;
            case MENU_SETTING:
                // 設定変更
                if (resultCode == RESULT_OK) {
                    // Only the stored values are refreshed. The ownership shown still reflects the
                    // previous user until the next scan.
                    loadPreferences();
                }
                break;
        }
    }

    // 「登録・更新」ボタンイベントリスナ
    private View.OnClickListener entryButtonListener =
        new View.OnClickListener() {
        public void onClick(View v) {
            // Queued behind any pending scan lookup, so it posts the asin and date left by the
            // latest completed lookup.
            worker.execute(new Runnable() {
                public void run() {
                    update();
                }
            });
        }
    };

    // 登録・更新イベント
    private static void update() {
        // Same order as the spinner labels, so the selected position indexes this array directly.
        String[] states = {
                        STATE_UNREAD, STATE_READING, STATE_READ,
                        STATE_WISH
        };
        // The user name and access key go into the path as plain segments.
        String urlString =
                        "http://stack.nayutaya.jp/api/" + username + "/"
                                        + accessKey + "/stocks/update.1";

        // Builds a one-element JSON array by hand. For asin X, spinner position 2 and a checked
        // box, it gives [{"asin": "X", "date": "<formatted date>", "state": "read", "public":
        // true}].
        StringBuilder json = new StringBuilder();
        json.append("[");
        json.append("{");
        json.append("\"asin\": \"" + asin + "\", ");
        json.append("\"date\": \"" + sdf.format(date) + "\", ");
        json.append("\"state\": \""
                        + states[stateListView.getSelectedItemPosition()]
                        + "\", ");
        json.append("\"public\": "
                        + Boolean.toString(publicCheckBox.isChecked()));
        json.append("}");
        json.append("]");

        // json 送信処理
        byte[] buffer = new byte[1024];
        HttpURLConnection con = null;
        InputStream input = null;
        ByteArrayOutputStream output = null;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(urlString);

            List<NameValuePair> list = new ArrayList<NameValuePair>();
            // The JSON text is sent as a single URL-encoded form field named "request".
            list.add(new BasicNameValuePair("request", json.toString()));
            httppost.setEntity(new UrlEncodedFormEntity(list));
            HttpResponse response = httpclient.execute(httppost);

            input = response.getEntity().getContent();
            output = new ByteArrayOutputStream();

            // レスポンスを読み込む
            int readSize = 0;
            // Copies the response body in 1024-byte chunks until read returns -1.
            while (true) {
                readSize = input.read(buffer);
                if (readSize <= 0) {
                    break;
                }
                output.write(buffer, 0, readSize);
            }
            output.close();
            input.close();

            // 登録・更新の結果メッセージを表示する
            JSONObject resultObj = new JSONObject(output.toString());
            if (resultObj.getBoolean("success")) {
                showDialog(currentActivity, "result", "登録・更新に成功しました");
            } else {
                showDialog(currentActivity, "result", "登録・更新に失敗しました");
            }
        } catch (Exception e) {
            // Any network, HTTP or JSON failure is shown as its exception text in a dialog.
            showDialog(currentActivity, "result", e.toString());
        } finally {
            // Covers the failure path, where the streams were not closed in the try block; errors
            // while closing are ignored.
            try {
                if (con != null) {
                    con.disconnect();
                }
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
            }
        }
    }

    // ダイアログを UI スレッドで表示する
    // Activity を終わらせずに元の画面に戻る。
    private static void showDialog(Activity activity, String title,
                    String mes) {
        // Posting to the activity's UI thread lets worker-thread code call this.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder ad = new AlertDialog.Builder(activity);
                ad.setTitle(title);
                ad.setMessage(mes);
                ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Sets RESULT_OK without finishing; the dialog closes through the button's
                        // default dismissal.
                        activity.setResult(RESULT_OK);
                    }
                });

                ad.create();
                ad.show();
            }
        });
    }

    // 書籍情報を取得する
    private static String getBookInfo(String urlString) throws Exception {
        // Reads response.stocks and response.book from the same reply. Any missing key, or a date
        // that does not parse, throws to the caller.
        byte[] body = getHttpData(urlString);
        JSONObject stocksObj =
                        new JSONObject(new String(body)).getJSONObject("response");
        JSONArray bookArray = stocksObj.getJSONArray("stocks");
        // The reset happens before the loop, so these defaults remain when the configured user has
        // no entry.
        haveBook = false;
        // この書籍の在庫がなければ、前の書籍の状態・公開・登録日を引き継がない
        state = STATE_UNREAD;
        _public = false;
        date = new Date();
        // If the configured user has several entries, the last one wins. An entry in the wish
        // state sets state but leaves haveBook false.
        for (int i = 0; i < bookArray.length(); i++) {
            JSONObject bookObj = bookArray.getJSONObject(i);
            if (bookObj.getString("user_id").equals(userId)) {
                if (!bookObj.getString("state").equals(STATE_WISH)) {
                    haveBook = true;
                }
                state = bookObj.getString("state");
                // parseBoolean gives true only for "true" in any letter case; anything else gives
                // false.
                _public = Boolean.parseBoolean(bookObj.getString("public"));
                date = StackStockBooks.sdf.parse(bookObj.getString("date"));
            }
        }

        // Book fields are read after the stock fields, so a failure here leaves the new state and
        // haveBook in place while the caller clears the title.
        JSONObject bookObj = stocksObj.getJSONObject("book");
        title = bookObj.getString("title");
        // The response's isbn10 replaces the scanned code, and that value is what update posts.
        asin = bookObj.getString("isbn10");
        imageUri = bookObj.getString("image_uri");

        return title;
    }

    // HTTP 情報を取得し byte 配列で返す
    public static byte[] getHttpData(String urlString) throws Exception {
        // Performs a GET on the URL and returns the whole body as bytes; it throws on a bad URL,
        // on connection failure, or when reading the body fails.
        byte[] buffer = new byte[1024];
        int readSize;
        HttpURLConnection con = null;
        InputStream input = null;
        ByteArrayOutputStream output = null;
        try {
            URL url;
            try {
                url = new URL(urlString);
                con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");
                con.connect();
                // getInputStream throws an IOException when the server answers with an error
                // status, so such replies never come back as data.
                input = con.getInputStream();
                output = new ByteArrayOutputStream();
            } catch (Exception e) {
                throw e;
            }

            try {
                while (true) {
                    readSize = input.read(buffer);
                    if (readSize <= 0) {
                        break;
                    }
                    output.write(buffer, 0, readSize);
                }

                output.close();
                input.close();
                con.disconnect();
                // toByteArray still works after close, since closing a ByteArrayOutputStream has
                // no effect.
                return output.toByteArray();
            } catch (Exception e) {
                throw e;
            }
        } finally {
            // Runs on both paths. On success it repeats the disconnect and closes already done
            // above; exceptions while closing are ignored.
            try {
                if (con != null) {
                    con.disconnect();
                }
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            } catch (Exception e) {
            }
        }
    }

    // 書籍スキャナボタンのイベントリスナ
    private View.OnClickListener scannerButtonListener =
        new View.OnClickListener() {

        public void onClick(View v) {
            try {
                // A second tap before the scanner returns is ignored, because readCode is set
                // below and cleared only in onActivityResult.
                if (!readCode) {
                    Intent intent = new Intent(
                                    "com.google.zxing.client.android.SCAN");
                    intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                    intent.putExtra("SCAN_MODE", "EAN_8");
                    intent.putExtra("SCAN_MODE", "EAN_13");
                    readCode = true;
                    startActivityForResult(intent, QR_CODE_SCANNER);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Wrap-content sizing for a view placed inside a LinearLayout.
     */
    private static void setLLParams(View view) {
        view.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Overload with a fixed width and height in pixels.
     */
    private static void setLLParams(View view, int w, int h) {
        view.setLayoutParams(new LinearLayout.LayoutParams(w, h));
    }
}
