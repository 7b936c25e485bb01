/*
 * Checks an OCR client bean against a local stub service on a free port, whose address goes into
 * the cymeza.ocr.url system property before any bean is built. One PNG of known text is drawn and
 * base64-encoded once for all tests. The bean's results are seen only through what it prints, so
 * each test gets a fresh bean while System.out is redirected into a buffer, and the last printed
 * line is parsed as JSON. The final test checks AccessToken equality on its own.
 */
package com.cymeza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.cymeza.stub.OcrStub;
import com.cymeza.wx.AccessToken;
import com.sun.net.httpserver.HttpServer;

class BaiduOCRBeanTest {

    /**
     * Shared by every test; started once in startService and stopped once in stopService.
     */
    static HttpServer server;
    /**
     * Base64 text of the PNG, because the bean's recognition methods take the image as a string.
     */
    static String image;
    /**
     * JUnit 5 makes a new test instance per method by default, so each test starts with an empty
     * buffer.
     */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Captured when the instance is made, before capture() swaps the stream, so restore() can put
     * the console back.
     */
    final PrintStream stdout = System.out;
    BaiduOCRBean bean;

    @BeforeAll
    static void startService() throws Exception {
        // Port 0 lets the system choose a free port; the real one is read back from the server
        // address.
        server = OcrStub.start(0);
        System.setProperty("cymeza.ocr.url", "http://127.0.0.1:" + server.getAddress().getPort());
        // A white 640x120 canvas with black 48-point text; the tests expect "INVOICE 2026" back
        // from the service.
        BufferedImage img = new BufferedImage(640, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 120);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        g.drawString("INVOICE 2026", 40, 80);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        image = Base64.getEncoder().encodeToString(png.toByteArray());
    }

    @AfterAll
    static void stopService() {
        server.stop(0);
    }

    @BeforeEach
    void capture() {
        // A new bean per test, so a token fetched in one test cannot be reused by another.
        bean = new BaiduOCRBean();
        // Autoflush is on, so every println reaches the buffer before the assertions read it.
        System.setOut(new PrintStream(printed, true));
    }

    @AfterEach
    void restore() {
        // Without this, later tests and the runner would keep writing into a dead buffer.
        System.setOut(stdout);
    }

    JSONObject lastPrinted() {
        // Trim drops the final newline, so the last element is the last result line. If nothing
        // was printed, the single element is empty and the JSONObject constructor throws, which
        // fails the test.
        String[] lines = printed.toString().trim().split("\n");
        return new JSONObject(lines[lines.length - 1]);
    }

    @Test
    void generalPrintsTheRecognisedText() throws Exception {
        bean.general(image);
        JSONObject result = lastPrinted();
        assertEquals(1, result.getInt("words_result_num"));
        assertEquals("INVOICE 2026", result.getJSONArray("words_result").getJSONObject(0).getString("words"));
    }

    @Test
    void tokenIsFetchedOnceAndReused() throws Exception {
        // The first call has to fetch a token, so its fields are set after it.
        bean.invoice(image);
        String token = bean.getAccess_token();
        assertEquals(2592000, bean.getExpires_in());
        // A second call of another kind must reuse the same token, not fetch a new one.
        bean.quotaInvoice(image);
        assertEquals(token, bean.getAccess_token());
        // Exactly two lines, one result per call: fetching the token printed nothing.
        assertEquals(2, printed.toString().trim().split("\n").length);
    }

    @Test
    void ocrReachesThePathOfItsType() throws Exception {
        bean.trainTicket(image);
        assertTrue(lastPrinted().toString().contains("INVOICE 2026"));
        // Emptied so the next check sees only what the unknown type prints.
        printed.reset();
        bean.ocr(image, "no_such_type");
        assertEquals("", printed.toString());
    }

    @Test
    void refusedCallsPrintNothingAndLeaveTheClientUsable() throws Exception {
        BasicHeader form = new BasicHeader("Content-Type", "application/x-www-form-urlencoded");
        // Three refused calls, each followed by an unknown type, come before a real call; if a
        // refusal left the client unusable, the general call after the loop would fail.
        for (int i = 0; i < 3; i++) {
            // A bad token makes post answer null instead of throwing.
            assertNull(bean.post(BaiduOCRBean.GENERAL_URL + "?access_token=bad", form, new StringEntity("image=x")));
            bean.ocr(image, "no_such_type");
        }
        assertEquals("", printed.toString());
        bean.general(image);
        assertEquals(1, lastPrinted().getInt("words_result_num"));
    }

    @Test
    void getAddsItsParameters() throws Exception {
        String url = BaiduOCRBean.BASE_URL + "/oauth/2.0/token";
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "client_credentials");
        // The space and the ampersand arrive as one value only if get encodes its parameters.
        params.put("client_id", "id & key");
        params.put("client_secret", "secret");
        // Try-with-resources closes the response and releases its connection.
        try (CloseableHttpResponse response = bean.get(url, params, null)) {
            assertTrue(new JSONObject(EntityUtils.toString(response.getEntity())).has("access_token"));
        }
        // Without parameters the token request gets no usable answer, and get returns null.
        assertNull(bean.get(url, null, null));
    }

    @Test
    void accessTokensAreEqualByAppIdAndSecretAlone() {
        // The token string and expiry differ between these objects, yet equals and hashCode must
        // agree; only a different app id or secret makes two tokens unequal.
        AccessToken a = new AccessToken("app", "secret", "t1", 7200, null);
        assertEquals(a, new AccessToken("app", "secret", "t2", 60, null));
        assertEquals(a.hashCode(), new AccessToken("app", "secret", "t2", 60, null).hashCode());
        assertNotEquals(a, new AccessToken("app", "other", "t1", 7200, null));
        assertNotEquals(a, new AccessToken("other", "secret", "t1", 7200, null));
    }
}
