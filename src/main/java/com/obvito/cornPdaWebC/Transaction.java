/*
 * Sends POST requests built by Call (JSON rows) or HttpFileUpload (form fields plus one file);
 * both only build a Body writer and hand it to send. send runs the connection on an AsyncTask and
 * gives the reply text to the CallBack on the main thread. Any exception is turned into a JSON
 * reply with result -1, so the CallBack always receives one string. The getResult methods then
 * parse that string, each one parsing it afresh. The CallBack must be set before a request
 * finishes.
 */
package com.obvito.cornPdaWebC;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Requests to the company server at GV.url, sent off the main thread; each reply is handed to the
 * CallBack on the main thread with its service id.
 * A request is a JSON array of rows; a reply is {"result": n, "message": "...", "data": [rows]},
 * a negative result being an error. A request that fails reaches the CallBack as such a reply.
 */
public class Transaction {

    public interface CallBack {
        void onCallBack(String SvcID, String CallbackData);
    }

    /**
     * Writes the request body straight into the connection's stream, so HttpFileUpload can copy
     * the file in without first building the whole body in memory.
     */
    private interface Body {
        void writeTo(OutputStream out) throws IOException;
    }

    private CallBack callBack;

    public Transaction(Context context) {
    }

    public void setCallBackListener(CallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Posts the rows as JSON to GV.url + path.
     */
    public void Call(String svcId, String path, List<Map<String, Object>> rows) {
        JSONArray array = new JSONArray();
        for (Map<String, Object> row : rows) {
            array.put(new JSONObject(row));
        }
        // Encoded once up front, so the lambda only writes a ready array. Each map becomes one
        // JSON object, for example [{"DC_CD":"D1"}].
        final byte[] body = array.toString().getBytes(StandardCharsets.UTF_8);
        send(svcId, path, "application/json; charset=UTF-8", out -> out.write(body));
    }

    /**
     * Posts the params and the file as multipart/form-data to GV.url + path.
     */
    public void HttpFileUpload(String svcId, String path, final Map<String, Object> params, final String filePath) {
        // The timestamp makes it unlikely that the boundary appears inside the form values or the
        // image bytes.
        final String boundary = "----cornPdaWebC" + System.currentTimeMillis();
        send(svcId, path, "multipart/form-data; boundary=" + boundary, out -> {
            StringBuilder head = new StringBuilder();
            for (Map.Entry<String, Object> param : params.entrySet()) {
                head.append("--").append(boundary).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(param.getKey()).append("\"\r\n\r\n")
                        .append(param.getValue()).append("\r\n");
            }
            File file = new File(filePath);
            head.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n")
                    .append("Content-Type: image/jpeg\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            // Files.copy throws if the file is missing. send then reports this as a result -1
            // reply carrying the exception's message.
            Files.copy(file.toPath(), out);
            // The CRLF ends the file part, and the boundary followed by two dashes closes the
            // whole form.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        });
    }

    private void send(final String svcId, final String path, final String contentType, final Body body) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(GV.url + path).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", contentType);
                    try (OutputStream out = conn.getOutputStream()) {
                        body.writeTo(out);
                    }
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    // Status 400 and above have their body in the error stream, so an error reply
                    // from the server still reaches the callback instead of throwing here.
                    try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                        in.transferTo(reply);
                    }
                    String data = reply.toString("UTF-8");
                    // A reply without an integer "result", such as an HTML error page, throws
                    // JSONException and is replaced by the -1 reply built in the catch.
                    getResultValue(data); // a reply that is not the server's fails here
                    return data;
                } catch (Exception e) {
                    // Some exceptions carry no message, so toString stands in. JSONObject.quote
                    // escapes the text into a valid JSON string; for example, a refused connection
                    // gives a message containing "refused".
                    String message = e.getMessage() != null ? e.getMessage() : e.toString();
                    return "{\"result\":-1,\"message\":" + JSONObject.quote(message) + "}";
                }
            }

            @Override
            protected void onPostExecute(String data) {
                // Runs on the main thread. svcId lets one CallBack tell apart the replies of
                // several requests.
                callBack.onCallBack(svcId, data);
            }
        }.execute();
    }

    public int getResultValue(String data) throws JSONException {
        // Throws JSONException if "result" is missing or is not a number.
        return new JSONObject(data).getInt("result");
    }

    public String getResultMessage(String data) throws JSONException {
        // optString gives "" when the reply has no message.
        return new JSONObject(data).optString("message");
    }

    public List<Map<String, Object>> getResultData(String data) throws JSONException {
        // optJSONArray returns null when "data" is missing or is not an array; the loop condition
        // then yields an empty list.
        JSONArray rows = new JSONObject(data).optJSONArray("data");
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values stay as org.json parsed them (Integer, String, JSONObject and so on) and
                // are not converted to strings.
                map.put(key, row.get(key));
            }
            list.add(map);
        }
        return list;
    }
}
