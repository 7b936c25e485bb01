/*
 * Sends base64 images to a remote OCR REST service and prints each JSON result to standard output.
 * Every recognition method first makes sure a client-credentials access token is held and not past
 * its expiry, fetching a new one with a GET when needed. It then URL-encodes the image into a form
 * body and posts it to an endpoint, with the token added as a query parameter. The token, its
 * lifetime and its expiry instant are instance state shared by all recognition calls. get and post
 * share one lazily created client and hand back the open response only on status 200, otherwise
 * null.
 */
package com.cymeza.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OCR 文字识别
 */
public class BaiduOCRBean {

    /**
     * Charset for URL-encoding the image, building the request body and decoding every response
     * body.
     */
    public static final String CHARSET = "UTF-8";

    /**
     * 服务地址: 系统属性 cymeza.ocr.url, 缺省为云服务地址
     */
    public static final String BASE_URL = System.getProperty("cymeza.ocr.url", "https://aip.baidubce.com");

    /**
     * 获取token地址
     */
    public static final String OAUTH_URL = BASE_URL + "/oauth/2.0/token?grant_type=client_credentials";
    /**
     * ocr地址
     */
    public static final String OCR_URL = BASE_URL + "/rest/2.0/ocr/v1/";

    /**
     * 通用 文字识别 请求地址
     */
    public static final String GENERAL_URL = OCR_URL + "general";
    /**
     * ocr(base64Content, "train_ticket") builds the same address by appending the type to OCR_URL.
     */
    public static final String INVOICE_URL = OCR_URL + "invoice";
    public static final String TRAIN_TICKET = OCR_URL + "train_ticket";

    /**
     * Sent as client_id and client_secret in the token request's query string.
     */
    protected static final String API_KEY = "YOUR_API_KEY";
    protected static final String SECRECT_KEY = "YOUR_SECRET_KEY";

    protected final Logger log4j = LogManager.getLogger("com.cymeza.util");

    /**
     * Null until the first successful token fetch; appended to every recognition URL.
     */
    private String access_token;
    /**
     * Token lifetime in seconds, as given by the token response.
     */
    private Integer expires_in;
    /**
     * Instant the token stops being valid. For example, a token received at 10:00:00 with
     * expires_in 3600 holds 11:00:00.
     */
    Calendar expiresDate;

    /**
     * Shared by get and both post methods and created on first use; the token fetch does not use
     * it.
     */
    private CloseableHttpClient httpClient;

    /**
     * Builds OAUTH_URL plus "&client_id=...&client_secret=...&". grant_type is already in
     * OAUTH_URL's query, so each pair starts with "&". The GET goes through a separate default
     * client. On any status other than 200, no field changes.
     */
    private void initAccessToken() throws IOException {
        StringBuilder sb = new StringBuilder();

        sb.append(OAUTH_URL);
        sb.append("&client_id=").append(API_KEY);
        sb.append("&client_secret=").append(SECRECT_KEY);
        sb.append("&");

        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpGet httpGet = new HttpGet(sb.toString());

        CloseableHttpResponse response = httpclient.execute(httpGet);
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == 200) {
            // The instant is taken when the 200 arrives, so the lifetime counts from receipt
            // rather than from when parsing finishes.
            this.expiresDate = Calendar.getInstance();

            HttpEntity entity = response.getEntity();
            try {
                JSONObject resultJsonObject = new JSONObject(EntityUtils.toString(entity, CHARSET));
                access_token = resultJsonObject.getString("access_token");
                // Going through toString and parseInt accepts expires_in whether it is sent as a
                // JSON number or a string, for example 2592000 or "2592000".
                this.expires_in = Integer.parseInt(resultJsonObject.get("expires_in").toString());
                this.expiresDate.add(Calendar.SECOND, this.expires_in);
            } catch (IOException | ParseException | JSONException ex) {
                log4j.error(ex);
            } finally {
                // Closing in finally releases the response whether parsing succeeded or was logged
                // as a failure.
                response.close();
            }
        }
    }

    /**
     * Treats a zero lifetime or a missing expiry instant as expired. Otherwise the token is
     * expired once expiresDate lies before the current time.
     */
    private boolean isTokenExpire() {
        if (this.expires_in == 0 || this.expiresDate == null) {
            return true;
        } else {
            return this.expiresDate.before(Calendar.getInstance());
        }
    }

    /**
     * Lazily creates the shared client so the request helpers can be called in any order.
     */
    private void initHttpClient() {
        if (this.httpClient == null) {
            this.httpClient = HttpClients.createDefault();
        }
    }

    /**
     * 通用 文字识别
     *
     * @param base64Content base64加密后的图片
     * @throws java.lang.Exception
     */
    public void general(String base64Content) throws Exception {
        // Refreshes the token before the URL is built, so the token appended below is the current
        // one.
        if (access_token == null || this.isTokenExpire()) {
            initAccessToken();
        }

        // Base64 text can contain '+', '/' and '='. These would be misread in a form body, so they
        // are percent-encoded; for example, '+' becomes "%2B".
        String img = URLEncoder.encode(base64Content, CHARSET);
        StringBuilder sb = new StringBuilder();
        sb.append(GENERAL_URL);
        sb.append("?access_token=").append(this.access_token);

        BasicHeader header = new BasicHeader("Content-Type", "application/x-www-form-urlencoded");
        // The body is a single form field, image=<encoded base64>, matching the form content type
        // header.
        StringEntity stringEntity = new StringEntity("image=" + img, CHARSET);

        // post returns null on a non-200 status or an IOException, and in that case nothing is
        // printed.
        CloseableHttpResponse response = post(sb.toString(), header, stringEntity);
        if (response != null) {
            HttpEntity entity = response.getEntity();

            // The result is only printed and not returned, so callers get no value back.
            JSONObject resultJsonObject = new JSONObject(EntityUtils.toString(entity, CHARSET));
            System.out.println(resultJsonObject);
        }
    }

    /**
     * 发票 识别
     *
     * @param base64Content base64加密后的图片
     * @throws java.lang.Exception
     */
    public void invoice(String base64Content) throws Exception {
        // Same flow as general, posted to INVOICE_URL instead of GENERAL_URL.
        if (access_token == null || this.isTokenExpire()) {
            initAccessToken();
        }

        String img = URLEncoder.encode(base64Content, CHARSET);
        StringBuilder sb = new StringBuilder();
        sb.append(INVOICE_URL);
        sb.append("?access_token=").append(this.access_token);

        BasicHeader header = new BasicHeader("Content-Type", "application/x-www-form-urlencoded");
        StringEntity stringEntity = new StringEntity("image=" + img, CHARSET);

        CloseableHttpResponse response = post(sb.toString(), header, stringEntity);
        if (response != null) {
            HttpEntity entity = response.getEntity();

            JSONObject resultJsonObject = new JSONObject(EntityUtils.toString(entity, CHARSET));
            System.out.println(resultJsonObject);
        }
    }

    /**
     * 火车票 识别
     *
     * @param base64Content base64加密后的图片
     * @throws java.lang.Exception
     */
    public void trainTicket(String base64Content) throws Exception {
        // The type string becomes the last path segment after OCR_URL.
        ocr(base64Content, "train_ticket");
    }

    /**
     * 定额发票 识别
     *
     * @param base64Content base64加密后的图片
     * @throws java.lang.Exception
     */
    public void quotaInvoice(String base64Content) throws Exception {
        // Resolves to OCR_URL followed by "quota_invoice".
        ocr(base64Content, "quota_invoice");
    }

    /**
     * General form of the recognition call, with the endpoint chosen by type. type is appended to
     * OCR_URL without encoding.
     */
    public void ocr(String base64Content, String type) throws Exception {
        if (access_token == null || this.isTokenExpire()) {
            initAccessToken();
        }

        String img = URLEncoder.encode(base64Content, CHARSET);
        StringBuilder sb = new StringBuilder();
        sb.append(OCR_URL).append(type);
        sb.append("?access_token=").append(this.access_token);

        BasicHeader header = new BasicHeader("Content-Type", "application/x-www-form-urlencoded");
        StringEntity stringEntity = new StringEntity("image=" + img, CHARSET);

        CloseableHttpResponse response = post(sb.toString(), header, stringEntity);
        if (response != null) {
            HttpEntity entity = response.getEntity();

            JSONObject resultJsonObject = new JSONObject(EntityUtils.toString(entity, CHARSET));
            System.out.println(resultJsonObject);
        }
    }

    /**
     * URIBuilder adds and encodes each params entry as a query parameter, and config is applied
     * only when given. On 200 the open response is returned and the caller must close it. A
     * non-200 status, an IOException or a malformed URL gives null.
     */
    public CloseableHttpResponse get(String url, Map<String, String> params, RequestConfig config) {
        initHttpClient();

        try {
            URIBuilder builder = new URIBuilder(url);
            if (params != null) {
                for (String k : params.keySet()) {
                    builder.addParameter(k, params.get(k));
                }
            }
            URI uri = builder.build();
            HttpGet httpGet = new HttpGet(uri);
            if (config != null) {
                httpGet.setConfig(config);
            }
            CloseableHttpResponse response = this.httpClient.execute(httpGet);
            // A non-200 response is closed here, which hands its connection back to the pool.
            if (response.getStatusLine().getStatusCode() != 200) {
                response.close();
                return null;
            }
            return response;
        } catch (IOException ex) {
            log4j.error(ex);
        } catch (URISyntaxException ex) {
            log4j.error(ex);
        }

        return null;
    }

    /**
     * Same status rule as get. The entity is attached only when it is non-null.
     */
    public CloseableHttpResponse post(String url, HttpEntity entity) {
        initHttpClient();

        HttpPost httpPost = new HttpPost(url);
        if (entity != null) {
            httpPost.setEntity(entity);
        }
        try {
            CloseableHttpResponse response = this.httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() != 200) {
                response.close();
                return null;
            }
            return response;
        } catch (UnsupportedEncodingException ex) {
            log4j.error(ex);
        } catch (IOException ex) {
            log4j.error(ex);
        }

        return null;
    }

    /**
     * Variant used by the recognition methods to send their Content-Type header. The header is
     * added only when it is non-null.
     */
    public CloseableHttpResponse post(String url, Header header, HttpEntity entity) {
        initHttpClient();

        HttpPost httpPost = new HttpPost(url);
        if (header != null) {
            httpPost.addHeader(header);
        }

        if (entity != null) {
            httpPost.setEntity(entity);
        }
        try {
            CloseableHttpResponse response = this.httpClient.execute(httpPost);
            if (response.getStatusLine().getStatusCode() != 200) {
                response.close();
                return null;
            }
            return response;
        } catch (UnsupportedEncodingException ex) {
            log4j.error(ex);
        } catch (IOException ex) {
            log4j.error(ex);
        }

        return null;
    }

    public String getAccess_token() {
        return access_token;
    }

    /**
     * Widens the Integer lifetime in seconds to long.
     */
    public long getExpires_in() {
        return this.expires_in;
    }
}
