/*
 * Loads a properties file from the app's assets once, at construction. A read failure is logged
 * and leaves the properties empty, so every getInt then returns its default.
 */
package app.location.util.config;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取assets中的配置文件；文件或键缺失时返回默认值。
 */
public class ConfigLoader {

    public Properties properties = new Properties();

    public ConfigLoader(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            properties.load(in);
        } catch (IOException e) {
            Log.e(ConfigLoader.class.getSimpleName(), "cannot read " + fileName, e);
        }
    }

    public int getInt(String key, int defaultValue) {
        String value = properties.getProperty(key);
        // A value that is present but not numeric throws NumberFormatException. Spaces are
        // trimmed, so " 30 " gives 30.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
