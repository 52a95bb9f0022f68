/*
 * Checks the Request and Response building blocks. It covers form, JSON, multipart and raw stream
 * bodies, and reading status, text, JSON envelopes and files from a Response. It also covers the
 * defaults of the exception types and SSLSocketClient's factory and verifier.
 */
package com.lambda.common.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the body's whole stream as UTF-8 text.
     */
    private static String text(RequestBody body) throws Exception {
        return new String(body.getBis().readAllBytes(), UTF_8);
    }

    /**
     * Builds a Response whose status message is msg plus the code; a null body string passes no
     * bytes.
     */
    private static Response response(int code, String body) {
        Request request = new Request.Builder().url("http://127.0.0.1/").build();
        byte[] bytes = body == null ? null : body.getBytes(UTF_8);
        return new Response(request, code, "msg" + code, "", Collections.emptyMap(), new ResponseBody(bytes));
    }

    @Test
    public void formAndJsonBodies() throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("a", "1");
        form.put("b", "x y");
        RequestBody body = RequestBody.form(form);
        assertEquals("application/x-www-form-urlencoded;charset=utf-8", body.getMediaType());
        // Form values are joined as they are, without encoding, so x y keeps its space and values
        // must be encoded beforehand. An empty map gives an empty body.
        assertEquals("a=1&b=x y", text(body));
        assertEquals("", text(RequestBody.form(Collections.emptyMap())));

        // The text is encoded in the named charset, which also goes into the media type: é is the
        // single byte 0xE9 in ISO-8859-1, so the length is 1.
        RequestBody json = RequestBody.json("\u00e9", "ISO-8859-1");
        assertEquals("application/json;charset=ISO-8859-1", json.getMediaType());
        assertArrayEquals(new byte[] {(byte) 0xE9}, json.getBis().readAllBytes());
        assertEquals(1, json.getLength());
    }

    @Test
    public void multiPartPutsFilesThenFieldsThenBoundary() throws Exception {
        File file = tmp.newFile("a.txt");
        Files.write(file.toPath(), "hi".getBytes(UTF_8));
        Map<String, String> form = new LinkedHashMap<>();
        form.put("k", "a%20b");
        form.put("sign", "a%20b");
        RequestBody body = RequestBody.multiPart(form, Collections.singletonMap("f", file.getPath()));
        // Expected layout: the file parts, then each field in map order, then the closing
        // boundary, all using the ****** boundary. Field values are URL-decoded, so a%20b becomes
        // a b, except sign, which is sent as it is.
        String part = "\r\n--******\r\nContent-Disposition:form-data;name";
        String plain = "\r\nContent-Type:text/plain;charset=utf-8\r\n\r\n";
        String expected = part + " =\"f\";filename=\"a.txt\"" + plain + "hi"
                + part + "=\"k\"" + plain + "a b"
                + part + "=\"sign\"" + plain + "a%20b"
                + "\r\n--******--\r\n";
        assertEquals("multipart/form-data;boundary=******;charset=utf-8", body.getMediaType());
        // The length is the full byte count, equal to the character count here because every
        // character is ASCII.
        assertEquals(expected.length(), body.getLength());
        assertEquals(expected, text(body));

        BufferedInputStream buffered = new BufferedInputStream(new ByteArrayInputStream(new byte[3]));
        // A BufferedInputStream is used as it is and its length is -1, unknown; a plain stream is
        // still readable through getBis.
        RequestBody streamed = RequestBody.create("x/y", buffered);
        assertSame(buffered, streamed.getBis());
        assertEquals(-1, streamed.getLength());
        assertEquals("ok", text(RequestBody.create("x/y", new ByteArrayInputStream("ok".getBytes(UTF_8)))));
    }

    @Test
    public void responseBodyAndStatus() throws Exception {
        // A missing body reads as an empty string.
        assertEquals("", response(200, null).getString());
        assertNull(response(200, null).getHttpException());
        assertNull(response(299, "").getHttpException());
        // Only 200 to 299 count as success; 199 and 300 give an HttpException carrying the status
        // code and message.
        for (int code : new int[] {199, 300}) {
            HttpException e = response(code, "").getHttpException();
            assertEquals(code, e.getC());
            assertEquals("msg" + code, e.getM());
            assertEquals("msg" + code, e.getMessage());
        }

        // A Res is successful only when c is 0; one built with no code is not.
        assertTrue(response(200, "{\"c\":0}").<Res<?>>getJson(Res.class).isSuccessful());
        assertFalse(response(200, "{\"c\":1}").<Res<?>>getJson(Res.class).isSuccessful());
        assertFalse(new Res<>().isSuccessful());

        // downloadFile creates the missing parent directory and writes the body bytes.
        File out = new File(tmp.getRoot(), "d/out.bin");
        assertTrue(response(200, "data").downloadFile(out));
        assertEquals("data", new String(Files.readAllBytes(out.toPath()), UTF_8));
    }

    @Test
    public void exceptionDefaultsAndSsl() {
        // With no arguments, every exception type has code -1 and an empty message.
        for (AppException d : new AppException[] {new HttpException(), new ServerException(), new AppException()}) {
            assertEquals(-1, d.getC());
            assertEquals("", d.getM());
            assertEquals("", d.getMessage());
        }
        // The third argument picks which of the first two falls back: with 1 the code reads -1 and
        // the message is kept, with 2 the code is kept and the message reads empty.
        AppException e = new AppException(5, "x", 1, null);
        assertEquals(-1, e.getC());
        assertEquals("x", e.getM());
        e = new AppException(5, "x", 2, null);
        assertEquals(5, e.getC());
        assertEquals("", e.getM());

        assertNotNull(SSLSocketClient.INSTANCE.getSSLSocketFactory());
        // The hostname verifier is the platform's default one.
        assertSame(HttpsURLConnection.getDefaultHostnameVerifier(), SSLSocketClient.INSTANCE.getHostnameVerifier());
    }
}
