/*
 * Loads the remote animated-theme list and adds only themes not yet stored locally to a grid's
 * list. doInBackground sends a GET to baseUrl. When success is 1, it copies the id, icon and link
 * of each entry whose local marker file is missing into themes. onPostExecute hides the loading
 * view and shows a toast if nothing was found. When showResults is set, it turns the maps into
 * AniThemeItem objects and refreshes the static adapter on ThemeAniActivity.
 */
package com.video.catface;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import com.video.catface.util.FileUtils;
import com.video.catface.loadlady.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeListTask extends AsyncTask<String, String, String> {
    JsonParser jsonParser = new JsonParser();
    /**
     * Static, so every constructor call overwrites the one URL that all instances use.
     */
    private static String baseUrl;
    ArrayList<AniThemeItem> themeList;
    JSONArray jsonThemes = null;
    GridView gridView;
    FrameLayout loadingView;
    public ArrayList<HashMap<String, String>> themes;
    Activity activity;
    boolean showResults;

    public ThemeListTask(Activity _activity, ArrayList<AniThemeItem> _themeList, GridView gv, FrameLayout loadView, boolean _showResults) {
        activity = _activity;
        gridView = gv;
        loadingView = loadView;
        showResults = _showResults;
        themeList = _themeList;
        baseUrl = AppPaths.getAllThemeCreativeAniVideoUrl();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... args) {
        themes = new ArrayList<HashMap<String, String>>();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The request sends no parameters.
        JSONObject json = jsonParser.request(baseUrl, "GET", params);
        if (json != null) {
            Log.d("All Products: ", json.toString());
            try {
                int success = json.getInt("success");
                if (success == 1) {
                    jsonThemes = json.getJSONArray("table_theme_music_creative_ani");
                    for (int i = 0; i < jsonThemes.length(); i++) {
                        JSONObject c = jsonThemes.getJSONObject(i);
                        String id = c.getString("id");
                        String icon = c.getString("icon");
                        String link = c.getString("link");
                        AppPaths.createAppDirs(activity);
                        // A theme counts as installed when the file AppPaths.getAniThemeFile gives
                        // for link plus "/d1.pn" exists; installed themes are left out.
                        if (!FileUtils.exists(AppPaths.getAniThemeFile(activity, link + "/d1.pn"))) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("id", id);
                            map.put("icon", icon);
                            map.put("link", link);
                            themes.add(map);
                        }
                    }
                } else {
                    // toasts must be shown from the UI thread
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Load Error", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Returns null when a response arrived and an empty string when none did;
            // onPostExecute ignores the result.
            return null;
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            loadingView.setVisibility(View.INVISIBLE);
            // themes is also empty when the request or parsing failed, so this toast covers those
            // cases too.
            if (themes.size() == 0) {
                Toast.makeText(activity, "No New Item!", Toast.LENGTH_SHORT).show();
            }
            if (showResults == true && themes.size() != 0) {
                gridView.setVisibility(View.VISIBLE);

                for (int i = 0; i < themes.size(); i++) {
                    String link = themes.get(i).get("link");
                    String icon = themes.get(i).get("icon");
                    // The four float fields start at zero for each listed theme.
                    AniThemeItem item = new AniThemeItem(link, icon,0.0F,0.0F,0.0F,0.0F);
                    themeList.add(item);
                }
                ThemeAniActivity.adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }
    }
}
