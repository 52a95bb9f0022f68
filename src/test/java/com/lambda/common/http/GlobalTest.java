/*
 * Checks Global's stored identity fields, its cookie merging, and the parameters RequestParam
 * builds and signs. Each test starts from preferences cleared with a synchronous commit, so no
 * earlier test's values remain.
 */
package com.lambda.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Identity, cookies and the signed common parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalTest {

    @Before
    public void clearPreferences() {
        Utils.init(RuntimeEnvironment.getApplication());
        SPUtils.getInstance().clear(true);
    }

    @Test
    public void cookiesMergeWithTheNewestWinningAndEmptyValuesRemoved() {
        // Merging a=1&b=2&broken with a=3, an empty b, a nameless cookie and c=4 gives a=3&c=4.
        // The newer a wins, the empty value removes b, and the malformed pair and the nameless
        // cookie are dropped.
        Global.INSTANCE.setCookies("a=1&b=2&broken");
        Global.updateCookies(List.of(new Cookie("a", "3"), new Cookie("b", ""), new Cookie(null, "x"), new Cookie("c", "4")));
        assertEquals("a=3&c=4", Global.INSTANCE.getCookies());
    }

    @Test
    public void firstDidIsKeptAndUidCopiesIt() {
        // An empty did is ignored and the first non-empty one is kept with its type; the uid falls
        // back to it until set, and an empty uid does not clear it.
        Global.setDid("", "google");
        Global.setDid("d1", "huawei");
        Global.setDid("d2", "google");
        assertEquals("d1", Global.getDid(false));
        assertEquals("huawei", Global.getDidType(false));
        assertEquals("d1", Global.getUid());
        Global.setUid("u1");
        Global.setUid("");
        assertEquals("u1", Global.getUid());
        Global.setFo(0);
        Global.setFo(7);
        assertEquals(7L, Global.INSTANCE.get_fo());
    }

    @Test
    public void buildParamSignsTheSortedRawValuesWithTheSecret() throws Exception {
        // HttpCore is shared, so the suffix is reset in finally.
        HttpCore.INSTANCE.setPackageNameSuffix(".lite");
        Map<String, String> params;
        try {
            params = new RequestParam.Builder().did("d 1").build()
                    .buildParam(Map.of("extra", "a&b", "blank", "", "sign", "forged"), "secret");
        } finally {
            HttpCore.INSTANCE.setPackageNameSuffix("");
        }
        // Rebuilds the expected signature: decode every value, put back the caller's sign entry,
        // sort by key, join the key=value pairs with &, append the secret and take the MD5 hex.
        // The caller's sign value is therefore part of the signed text, while the output's sign
        // holds the digest.
        Map<String, String> raw = new HashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (!entry.getKey().equals("sign")) {
                raw.put(entry.getKey(), URLDecoder.decode(entry.getValue(), StandardCharsets.UTF_8));
            }
        }
        raw.put("sign", "forged");
        StringBuilder signed = new StringBuilder();
        new TreeMap<>(raw).forEach((k, v) -> signed.append('&').append(k).append('=').append(v));
        byte[] md5 = MessageDigest.getInstance("MD5")
                .digest((signed.substring(1) + "secret").getBytes(StandardCharsets.UTF_8));

        // Values are form-encoded, with a space as + and & as %26; an empty value stays, mver is
        // absent, and app is the package name plus the suffix.
        assertEquals("d+1", params.get("did"));
        assertEquals("a%26b", params.get("extra"));
        assertEquals("", params.get("blank"));
        assertFalse(params.containsKey("mver"));
        assertEquals("portrait", params.get("so"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".lite", raw.get("app"));
        assertEquals(HexFormat.of().formatHex(md5), params.get("sign"));
    }
}
