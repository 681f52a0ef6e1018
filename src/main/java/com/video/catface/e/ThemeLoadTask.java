/*
 * doInBackground runs fetchThemes off the UI thread, and fetchThemes fills the entries field.
 * onPostExecute then runs applyThemes on the UI thread and reads that same field. So entries
 * carries the data between the two phases, and the string result is ignored. The request URL comes
 * from the static themesRoot field, which the constructor sets. New items are built through
 * EffectFactory, and the list refreshes through ThemeDownloadActivity's static adapter.
 */
package com.video.catface.e;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.video.catface.AppPaths;
import com.video.catface.EffectFactory;
import com.video.catface.ThemeDownloadActivity;
import com.video.catface.util.FileUtils;
import com.video.catface.loadlady.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the theme list and keeps only the themes whose folder is not in the sticker folder yet.
 * On the UI thread it appends them to themeItems.
 */
public class ThemeLoadTask extends AsyncTask {

    JsonParser jParser = new JsonParser();
    public ArrayList<HashMap<String, String>> entries;
    Activity activity;
    JSONArray themes = null;
    ListView listView;
    boolean showInList;
    ArrayList<ThemeItem> themeItems;
    /**
     * Static, so each new task overwrites it for every instance.
     */
    private static String themesRoot;

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchThemes((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result is "" when the request returned nothing and null otherwise. applyThemes does
        // not read it.
        applyThemes((String) result);
    }

    public ThemeLoadTask(Activity act, ArrayList<ThemeItem> themeItems,ListView listView, boolean showInList) {
        this.activity = act;
        this.listView = listView;
        this.showInList = showInList;
        this.themeItems = themeItems;
        themesRoot=AppPaths.getAllThemeCatVideoUrl();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    protected String fetchThemes(String... args) {
        entries = new ArrayList<HashMap<String, String>>();
        // Building Parameters
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // A GET with an empty parameter list.
        JSONObject json = jParser.request(themesRoot, "GET", params);

        // Returning here leaves entries empty, so applyThemes then shows "No New Item!".
        if (json == null) {
            return "";
        }

        // Check your log cat for JSON response
        Log.d("All Products: ", json.toString());

        try {
            // Any success value other than 1 shows "Load Error". entries stays empty, so "No New
            // Item!" follows on the UI thread as well.
            if (json.getInt("success") == 1) {
                themes = json.getJSONArray("table_effect_cat_video");
                this.activity.getPackageName();
                Environment.getExternalStorageDirectory().getPath();
                // only themes not yet stored locally are collected
                for (int i = 0; i < themes.length(); i++) {
                    // getString throws JSONException when a key is missing. That ends the loop,
                    // and entries keeps the items added before it.
                    JSONObject c = themes.getJSONObject(i);

                    // Storing each json item in variable
                    String id = c.getString("id");

                    String name = c.getString("name");
                    String link = c.getString("link");
                    String fps = c.getString("fps");
                    String time_ani = c.getString("time_ani");
                    String number_frame = c.getString("number_frame");
                    String duration = c.getString("duration_video");

                    AppPaths.createAppDirs(activity);
                    // link names a folder under the sticker theme directory. If that folder
                    // exists, the theme counts as already downloaded and is skipped.
                    if (FileUtils.fileExists(AppPaths.getStickerThemeDir(activity) + "/" + link) == false) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        // adding each child node to HashMap key => value
                        map.put("id", id);
                        map.put("name", name);
                        map.put("link", link);
                        // Values are kept as strings, and applyThemes parses them back with
                        // Integer.parseInt.
                        map.put("fps", "" + fps);
                        map.put("time_ani", "" + time_ani);
                        map.put("number_frame", "" + number_frame);
                        map.put("duration_video", "" + duration);
                        entries.add(map);
                    }

                }
            } else {
                // toasts must be shown from the UI thread
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity,
                                "Load Error",
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void applyThemes(String result) {
        try {

            // This also appears after a failed request or a "Load Error", since entries is empty
            // in those cases too.
            if (entries.size() == 0) {
                Toast.makeText(activity,
                        "No New Item!",
                        Toast.LENGTH_SHORT).show();
            }

            // The list is shown and filled only when showInList is set and there are new items.
            if (showInList == true && entries.size() != 0) {
                listView.setVisibility(View.VISIBLE);
                for (int i = 0; i < entries.size(); i++) {
                    String link = entries.get(i).get("link");
                    String name = entries.get(i).get("name");
                    String fps = entries.get(i).get("fps");
                    String timeAni = entries.get(i).get("time_ani");
                    String frameCount = entries.get(i).get("number_frame");
                    String duration = entries.get(i).get("duration_video");
                    // A non-numeric fps, time_ani, number_frame or duration_video throws
                    // NumberFormatException. The outer catch swallows it, so the remaining items
                    // and the adapter refresh are skipped.
                    ThemeItem theme = EffectFactory.newEffectTheme(name, link, Integer.parseInt(fps), Integer.parseInt(timeAni), Integer.parseInt(frameCount), Integer.parseInt(duration));

                    themeItems.add(theme);
                }
                // If the static adapter is null, the NullPointerException is swallowed by the
                // catch below.
                ThemeDownloadActivity.themeAdapter.notifyDataSetChanged(); //force refresh
            }
        } catch (Exception e) {

        }
    }
}
