package tw.com.synerix.eyeskyview;

import android.os.AsyncTask;

import com.torsavio.cloud.Tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the newest published version name (for example "2.32.0"): the first line of the text at
 * the version address. The address is the system property VERSION_URL_PROPERTY, or the default one.
 * Gives null when the address cannot be reached or answers nothing usable.
 */
public class VersionChecker extends AsyncTask<String, Void, String> {
    public static final String VERSION_URL_PROPERTY = "eyeskyview.version_url";
    public static final String DEFAULT_VERSION_URL = "https://www.vendor.example/eyeskyview/version.txt";
    private static final int TIMEOUT_MS = 5000;

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(System.getProperty(VERSION_URL_PROPERTY, DEFAULT_VERSION_URL)).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line = reader.readLine();
                if (line == null || line.trim().length() == 0)
                    return null;
                Tools.Log.Print(2, "Server version : " + line.trim());
                return line.trim();
            }
        } catch (Exception e) {
            Tools.Log.Print(2, "Version check failed : " + e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return null;
    }
}
