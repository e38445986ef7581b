/*
 * Stand-in for the company server, which cannot be had here. It serves the PDA page and the image
 * services that the app calls, on the JDK alone (com.sun.net.httpserver), with its own in-memory
 * store of each record's files.
 * Run it: java stubs/server/CompanyServer.java [port]   (on 127.0.0.1; port 8080 by default)
 * A request is a JSON array of rows (an upload: multipart/form-data); a reply is
 * {"result": n, "message": "...", "data": [rows]}, a negative result being an error.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CompanyServer {

    static final String PAGE = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>PDA</title></head>\n"
            + "<body><p id=\"log\">PDA</p>\n<script>\n"
            + "function say(s) { document.getElementById('log').textContent = s; }\n"
            + "var app = {\n"
            + "  leftSwipe: function () { say('leftSwipe'); },\n"
            + "  rightSwipe: function () { say('rightSwipe'); },\n"
            + "  cameraCallback: function () { say('cameraCallback'); }\n"
            + "};\n"
            + "var nexacro = { getApplication: function () { return app; } };\n"
            + "</script></body></html>\n";

    /** One record's files, by FILE_SEQ_NO; the record has one FILE_ID. */
    static final class Record {
        final String fileId;
        int lastSeq;
        final Map<String, byte[]> files = new LinkedHashMap<>();

        Record(String fileId) {
            this.fileId = fileId;
        }
    }

    private final Map<String, Record> records = new HashMap<>();
    private int lastFileId;
    private final HttpServer http;

    private CompanyServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on the given port of 127.0.0.1 (0: a free one). */
    public static CompanyServer start(int port) throws IOException {
        return new CompanyServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CompanyServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("company server stand-in on http://127.0.0.1:" + server.port());
    }

    private static String key(String dcCd, String gubun, String ioNo) {
        return dcCd + "|" + gubun + "|" + ioNo;
    }

    /** Adds a file to the record and returns its row (FILE_ID, FILE_SEQ_NO). */
    public synchronized Map<String, String> add(String dcCd, String gubun, String ioNo, byte[] bytes) {
        Record record = records.computeIfAbsent(key(dcCd, gubun, ioNo), k -> new Record(String.valueOf(++lastFileId)));
        String seq = String.valueOf(++record.lastSeq);
        record.files.put(seq, bytes);
        return row(record.fileId, seq);
    }

    /** The record's rows, in the order they were added. */
    public synchronized List<Map<String, String>> list(String dcCd, String gubun, String ioNo) {
        List<Map<String, String>> rows = new ArrayList<>();
        Record record = records.get(key(dcCd, gubun, ioNo));
        if (record != null) {
            for (String seq : record.files.keySet()) {
                rows.add(row(record.fileId, seq));
            }
        }
        return rows;
    }

    private synchronized byte[] file(Map<String, String> q) {
        Record record = records.get(key(q.get("DC_CD"), q.get("GUBUN"), q.get("IO_NO")));
        return record == null || !record.fileId.equals(q.get("FILE_ID")) ? null : record.files.get(q.get("FILE_SEQ_NO"));
    }

    /** Removes every listed file of the record named in the first row, or none if one is missing. */
    public synchronized String delete(List<Map<String, String>> rows) {
        Map<String, String> first = first(rows);
        Record record = records.get(key(first.get("DC_CD"), first.get("GUBUN"), first.get("IO_NO")));
        for (Map<String, String> row : rows) {
            if (record == null || !record.fileId.equals(row.get("FILE_ID")) || !record.files.containsKey(row.get("FILE_SEQ"))) {
                return reply(-1, "삭제할 파일이 없습니다: " + row.get("FILE_ID") + "/" + row.get("FILE_SEQ"), List.of());
            }
        }
        for (Map<String, String> row : rows) {
            record.files.remove(row.get("FILE_SEQ"));
        }
        return reply(rows.size(), "", List.of());
    }

    /** The first row of a request, which names the record. */
    private static Map<String, String> first(List<Map<String, String>> rows) {
        return rows.isEmpty() ? Map.of() : rows.get(0);
    }

    private static Map<String, String> row(String fileId, String seq) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("FILE_ID", fileId);
        row.put("FILE_SEQ_NO", seq);
        return row;
    }

    private static String missing(Map<String, String> row, String... names) {
        for (String name : names) {
            if (row.get(name) == null || row.get(name).isEmpty()) {
                return reply(-1, name + " 값이 없습니다.", List.of());
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().toString();
        int q = uri.indexOf('?');
        String path = (q < 0 ? uri : uri.substring(0, q)).replaceAll("/+", "/");
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            switch (path) {
                case "/ui-pda/index.html":
                    send(ex, 200, "text/html; charset=UTF-8", PAGE.getBytes(StandardCharsets.UTF_8));
                    return;
                case "/dpdcomm/fileDownload.do": {
                    byte[] bytes = file(query(q < 0 ? "" : uri.substring(q + 1)));
                    if (bytes != null) {
                        send(ex, 200, "image/jpeg", bytes);
                    } else {
                        sendJson(ex, 404, reply(-1, "파일이 없습니다.", List.of()));
                    }
                    return;
                }
                case "/dpdcomm/getImageFileList.do": {
                    Map<String, String> first = first(Json.rows(new String(body, StandardCharsets.UTF_8)));
                    String error = missing(first, "DC_CD", "GUBUN", "IO_NO");
                    List<Map<String, String>> rows = error != null ? List.of() : list(first.get("DC_CD"), first.get("GUBUN"), first.get("IO_NO"));
                    sendJson(ex, 200, error != null ? error
                            : rows.isEmpty() ? reply(-1403, "조회된 자료가 없습니다.", rows) : reply(rows.size(), "", rows));
                    return;
                }
                case "/dpdcomm/fileUpload.do": {
                    Map<String, String> fields = new HashMap<>();
                    byte[] file = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"), body, fields);
                    String error = missing(fields, "DC_CD", "GUBUN", "IO_NO");
                    if (error == null && (file == null || file.length == 0)) {
                        error = reply(-1, "파일이 없습니다.", List.of());
                    }
                    sendJson(ex, 200, error != null ? error
                            : reply(1, "", List.of(add(fields.get("DC_CD"), fields.get("GUBUN"), fields.get("IO_NO"), file))));
                    return;
                }
                case "/dpdcomm/deleteImageFile.do":
                    sendJson(ex, 200, delete(Json.rows(new String(body, StandardCharsets.UTF_8))));
                    return;
                default:
                    sendJson(ex, 404, reply(-1, "없는 서비스입니다: " + path, List.of()));
            }
        } catch (RuntimeException e) {
            sendJson(ex, 400, reply(-1, "잘못된 요청입니다: " + e.getMessage(), List.of()));
        }
    }

    private static Map<String, String> query(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static String reply(int result, String message, List<Map<String, String>> data) {
        StringBuilder sb = new StringBuilder("{\"result\":").append(result).append(",\"message\":");
        Json.quote(sb, message).append(",\"data\":[");
        for (int i = 0; i < data.size(); i++) {
            sb.append(i > 0 ? ",{" : "{");
            int n = 0;
            for (Map.Entry<String, String> e : data.get(i).entrySet()) {
                Json.quote(n++ > 0 ? sb.append(',') : sb, e.getKey()).append(':');
                Json.quote(sb, e.getValue());
            }
            sb.append('}');
        }
        return sb.append("]}").toString();
    }

    private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Just enough JSON: an array of flat objects whose values are strings, numbers, booleans or null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static List<Map<String, String>> rows(String text) {
            Json p = new Json(text);
            List<Map<String, String>> rows = new ArrayList<>();
            p.expect('[');
            while (!p.next(']')) {
                if (!rows.isEmpty()) {
                    p.expect(',');
                }
                Map<String, String> row = new LinkedHashMap<>();
                p.expect('{');
                while (!p.next('}')) {
                    if (!row.isEmpty()) {
                        p.expect(',');
                    }
                    String name = p.string();
                    p.expect(':');
                    row.put(name, p.value());
                }
                rows.add(row);
            }
            return rows;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private boolean next(char c) {
            skip();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!next(c)) {
                throw new IllegalArgumentException("'" + c + "' expected at " + i);
            }
        }

        private String value() {
            skip();
            if (i < s.length() && s.charAt(i) == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            if (word.isEmpty()) {
                throw new IllegalArgumentException("value expected at " + start);
            }
            return word.equals("null") ? null : word;
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'n': c = '\n'; break;
                        case 'r': c = '\r'; break;
                        case 't': c = '\t'; break;
                        case 'u': c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; break;
                        default: break; // \" \\ \/
                    }
                }
                sb.append(c);
            }
            i++;
            return sb.toString();
        }

        static StringBuilder quote(StringBuilder sb, String value) {
            if (value == null) {
                return sb.append("null");
            }
            sb.append('"');
            for (char c : value.toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            return sb.append('"');
        }
    }

    /** multipart/form-data: the text fields go into fields; the file part's bytes are returned. */
    static final class Multipart {
        static byte[] parse(String contentType, byte[] body, Map<String, String> fields) {
            int b = contentType == null ? -1 : contentType.indexOf("boundary=");
            if (b < 0) {
                throw new IllegalArgumentException("not multipart/form-data");
            }
            String delimiter = "--" + contentType.substring(b + 9).replace("\"", "");
            // ISO-8859-1 keeps one char a byte, so indexes in the text are indexes in the body.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            byte[] file = null;
            int at = text.indexOf(delimiter);
            while (at >= 0 && !text.startsWith("--", at + delimiter.length())) {
                int head = at + delimiter.length() + 2;
                int start = text.indexOf("\r\n\r\n", head) + 4;
                int end = text.indexOf("\r\n" + delimiter, start);
                if (start < 4 || end < 0) {
                    throw new IllegalArgumentException("broken multipart body");
                }
                String headers = text.substring(head, start);
                String name = attribute(headers, "name");
                byte[] content = Arrays.copyOfRange(body, start, end);
                if (attribute(headers, "filename") != null) {
                    file = content;
                } else if (name != null) {
                    fields.put(name, new String(content, StandardCharsets.UTF_8));
                }
                at = end + 2;
            }
            return file;
        }

        private static String attribute(String headers, String name) {
            int a = headers.indexOf(" " + name + "=\"");
            if (a < 0) {
                a = headers.indexOf(";" + name + "=\"");
            }
            if (a < 0) {
                return null;
            }
            int start = a + name.length() + 3;
            return headers.substring(start, headers.indexOf('"', start));
        }
    }
}
