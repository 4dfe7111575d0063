/*
 * Stores each config scope as a "<scope>.json" file in the app's private "obrorio" directory.
 * save() writes the JSON text as UTF-8, load() reads the whole file back and parses it, and
 * isPersistent() checks only the default config's file.
 */
package com.obrorio.android.params;

import android.app.Activity;
import android.content.Context;

import com.obrorio.android.config.ConfigManager;
import com.obrorio.android.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each config scope as a JSON file in the app's private "obrorio" directory. It counts as
 * persistent once a default config has been saved, so a first start builds the defaults.
 */
public final class ClientInfo implements ConfigManager.ConfigStore {
    private final File dir;

    public ClientInfo(Activity activity) {
        this.dir = activity.getDir("obrorio", Context.MODE_PRIVATE);
    }

    private File fileOf(ConfigManager.Scope scope) {
        // The name comes from the scope's toString(), so two scopes with the same string share one
        // file.
        return new File(dir, scope.toString() + ".json");
    }

    @Override
    public void save(ConfigManager.Scope scope, JSONObject json) throws IOException {
        // Opening truncates the file, so each save replaces the previous content; an IOException
        // goes to the caller.
        FileOutputStream out = new FileOutputStream(fileOf(scope));
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            IoUtils.closeQuietly(out);
        }
    }

    @Override
    public JSONObject load(ConfigManager.Scope scope) {
        File file = fileOf(scope);
        if (!file.exists()) {
            // A file that was never saved gives null, not an exception.
            return null;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is sized to the file's length, and the loop repeats because read() may
            // return fewer bytes than asked; at end of stream only the bytes read so far are
            // parsed.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new JSONObject(new String(data, 0, read, "UTF-8"));
        } catch (IOException e) {
            // Read and parse failures are rethrown unchecked.
            throw new RuntimeException(e);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            IoUtils.closeQuietly(in);
        }
    }

    @Override
    public boolean isPersistent() {
        return fileOf(ConfigManager.Scope.DEFAULT_CONFIG).exists();
    }
}
