/*
 * Blocking HTTP helpers. getHTML sends a GET and post sends a UTF-8 form-encoded body, and both
 * pass the open connection to read. read decodes the response as UTF-8 lines and always
 * disconnects. All network I/O happens on the calling thread.
 */
package whatsapp.id.groups.groups.common.utils;

import org.apache.http.NameValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class NetUtils {

    /** GETs the page; its lines joined by \n, with no trailing newline. */
    public static String getHTML(String url) throws IOException {
        // Opening the connection does not send the request; read's getInputStream triggers it.
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    /** POSTs the params form-encoded in UTF-8; the answer as getHTML gives it. */
    public static String post(String url, List<NameValuePair> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair param : params) {
            // An '&' goes only between pairs, so [a=1, b=2] becomes a=1&b=2, and an empty list
            // sends an empty body.
            if (form.length() > 0) {
                form.append('&');
            }
            // URLEncoder's form encoding turns a space into + and escapes & and =, so the value "a
            // b" is sent as a+b.
            form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput makes HttpURLConnection send a body as a POST. Closing the stream before
        // read completes the request body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        out.close();
        return read(connection);
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try {
            // getInputStream throws an IOException for HTTP error statuses. The exception reaches
            // the caller after finally has disconnected.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder text = new StringBuilder();
            // The separator is empty before the first line, so lines "a" and "b" become "a\nb"
            // with no trailing newline, and an empty body gives "".
            String separator = "";
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                text.append(separator).append(line);
                separator = "\n";
            }
            reader.close();
            return text.toString();
        } finally {
            // Runs on success and on any read failure alike.
            connection.disconnect();
        }
    }
}
