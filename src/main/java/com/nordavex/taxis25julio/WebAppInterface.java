/*
 * Exposes three methods to a WebView page through @JavascriptInterface: a toast, a fixed string
 * and the stored apikey, which is read once from preferences when the object is built.
 */
package com.nordavex.taxis25julio;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface {
    private static String TAG = "WebAppInterface";

    Context mContext;
    SharedPreferences sharedpreferences;

    /**
     * Replaced in the constructor by the stored apikey, or "" when none is stored.
     */
    private String apikey = "...";


    WebAppInterface(Context c) {
        mContext = c;
        getSharedPreferences();
    }

    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public String getValue() {
        return "Alex";
    }

    @JavascriptInterface
    public String getClient() {
        return apikey;
    }

    private void getSharedPreferences() {
        sharedpreferences = mContext.getSharedPreferences("PreferenciasPermanentes", Context.MODE_PRIVATE);
        apikey = sharedpreferences.getString("apikey", "");
    }
}
