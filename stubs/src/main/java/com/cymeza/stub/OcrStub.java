/*
 * Stand-in for the cloud OCR service that com.cymeza.util.BaiduOCRBean calls, for runs and tests
 * on this machine; it is not that service. It issues client-credentials tokens and recognises the
 * text of posted images by handing them to the local tesseract command (Debian's tesseract-ocr).
 */
package com.cymeza.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OcrStub {

    static final String OCR_PATH = "/rest/2.0/ocr/v1/";
    static final List<String> TYPES = Arrays.asList("general", "invoice", "train_ticket", "quota_invoice");
    static final int EXPIRES_IN = 2592000;

    /**
     * Issued tokens are kept for the life of the process and never expire, unlike the real
     * service, which rejects a token after its expires_in time.
     */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        OcrStub stub = new OcrStub();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/oauth/2.0/token", ex -> stub.handle(ex, stub::token));
        server.createContext(OCR_PATH, ex -> stub.handle(ex, stub::ocr));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("OCR stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    interface Handler {
        JSONObject answer(HttpExchange ex) throws Exception;
    }

    static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    void handle(HttpExchange ex, Handler handler) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            body = handler.answer(ex);
        } catch (Refused e) {
            status = e.status;
            body = new JSONObject().put("error_code", status).put("error_msg", e.getMessage());
        } catch (Exception e) {
            status = 500;
            body = new JSONObject().put("error_code", status).put("error_msg", String.valueOf(e.getMessage()));
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    JSONObject token(HttpExchange ex) throws Refused {
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        // Any non-empty client_id and client_secret are accepted here, whereas the real service
        // checks them against registered application credentials.
        if (!"client_credentials".equals(query.get("grant_type"))
                || isEmpty(query.get("client_id")) || isEmpty(query.get("client_secret"))) {
            throw new Refused(401, "invalid client");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        // Only access_token and expires_in are returned; the real token response also carries
        // fields such as refresh_token and scope.
        return new JSONObject().put("access_token", token).put("expires_in", EXPIRES_IN);
    }

    JSONObject ocr(HttpExchange ex) throws Exception {
        String type = ex.getRequestURI().getPath().substring(OCR_PATH.length());
        if (!"POST".equals(ex.getRequestMethod()) || !TYPES.contains(type)) {
            throw new Refused(404, "unknown request: " + ex.getRequestMethod() + " " + type);
        }
        if (!tokens.contains(params(ex.getRequestURI().getRawQuery()).get("access_token"))) {
            throw new Refused(401, "invalid access_token");
        }
        String image = params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).get("image");
        if (isEmpty(image)) {
            throw new Refused(400, "image missing");
        }
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(image);
        } catch (IllegalArgumentException e) {
            throw new Refused(400, "image is not base64");
        }
        // Every type, including the ticket and invoice types, gets the same plain list of
        // recognised lines here, whereas the real service returns named fields for such documents.
        JSONArray words = new JSONArray();
        for (String line : recognise(data).split("\\R")) {
            if (!line.trim().isEmpty()) {
                words.put(new JSONObject().put("words", line.trim()));
            }
        }
        return new JSONObject().put("log_id", System.nanoTime()).put("words_result_num", words.length()).put("words_result", words);
    }

    static String recognise(byte[] image) throws Exception {
        File file = File.createTempFile("ocr", ".img");
        try {
            Files.write(file.toPath(), image);
            Process p = new ProcessBuilder("tesseract", file.getPath(), "stdout").redirectError(ProcessBuilder.Redirect.INHERIT).start();
            byte[] out = readAll(p.getInputStream());
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                p.destroyForcibly();
                throw new Refused(400, "image could not be read");
            }
            return new String(out, StandardCharsets.UTF_8);
        } finally {
            file.delete();
        }
    }

    static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (IOException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
