/*
 * Methods exposed to JavaScript in a WebView through @JavascriptInterface. They open mail or web
 * links, start MainActivity, build an encrypted query string, and ask the hosting BrowserActivity
 * to show an ad. Each call acts on the Context given at construction.
 */
package com.rallavel.control;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.dratazo.api.RallaVelApi;
import com.dratazo.api.ParamsBuilder;
import com.dratazo.rallavel.BrowserActivity;
import com.dratazo.rallavel.MainActivity;
import com.rallavel.offers.MailLauncher;

import java.util.Iterator;

import org.json.JSONObject;

public class JsBridge {

    private Context context;
    
    public JsBridge(Context context) {
        this.context = context;
    }
    
    @JavascriptInterface
    public void openEmail(String url) {
        MailLauncher.openMailTo(context, url);
    }
    
    @JavascriptInterface
    public void gotoMainActivity() {
        context.startActivity(new Intent(context, MainActivity.class));
    }
    
    @JavascriptInterface
    public String encryptParams(String queryString) {
        // Base params, battery info and a null GAID go in first, then every key of the JSON
        // object; the encrypted query string is returned.
        ParamsBuilder builder = new ParamsBuilder(context);
        builder.withBaseParams().withBatteryInfo().withGaid(null);

        if (!TextUtils.isEmpty(queryString)) {
            // If parsing or a value lookup throws, keys added so far stay and the rest are
            // skipped; the base query is still encrypted and returned.
            try {
                JSONObject jo = new JSONObject(queryString);
                if (jo != null) {
                    for (Iterator<String> i = jo.keys(); i.hasNext(); ) {
                        String key = i.next();
                        builder.put(key, jo.getString(key));
                    }
                }
            } catch (Exception e) {

            }
        }
        
        return RallaVelApi.encryptString(builder.toQueryString());
    }
    
    @JavascriptInterface
    public void openUrl(String url) {
        MailLauncher.openWebUrl(context, url);
    }
    
    @JavascriptInterface
    public void showGameOverAd(){
        // The context must be a BrowserActivity; any other type makes this cast throw
        // ClassCastException, and the null check only covers a null context.
        BrowserActivity activity = (BrowserActivity)context;
        if(activity != null){
            activity.showGameAd();
        }
    }
    
}
