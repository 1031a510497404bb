/*
 * Drives the plugin's account methods end to end through the harness. Each test calls a method on
 * main by name with JSON text arguments, reads the named callback's JSON result, and checks it
 * against the stub server's request log and the preferences the plugin writes. Before every test
 * initWithAppKey runs, so the app id is "emm-example" and tokens land in the "accessToken" file
 * under "accessToken_emm-example". server.answers switches which canned reply the stub gives next.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.example.Example;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

public class AccountTest extends PluginHarness {

    /**
     * One argument object. The certificate login test puts it first in a two-element array.
     */
    private static final String ALICE = "{\"loginName\":\"alice\",\"password\":\"secret\"}";

    @Before
    public void init() throws Exception {
        // Reading cbInitWithAppKey here makes each test start after initialisation has reported
        // back.
        call(main, "initWithAppKey", "[\"emm-example-key\"]");
        callback(main, "cbInitWithAppKey");
    }

    private String token() {
        // "" means no token is stored, which the failed login test relies on.
        return SharedPrefUtils.getString(activity, "accessToken", "accessToken_emm-example");
    }

    private JSONObject info(String method, String args, String callback) throws Exception {
        call(main, method, args);
        JSONObject result = callback(main, callback);
        // On failure the assertion message is the whole result, so the server's reason shows.
        assertEquals(result.toString(), "ok", result.getString("status"));
        return result;
    }

    @Test
    public void eachAccountCallReachesItsCallbackWithTheServersAnswer() throws Exception {
        assertEquals("emm-example", info("getLoginProperty", "", "cbGetLoginProperty")
                .getJSONObject("info").getString("appId"));
        info("regist", ALICE, "cbRegist");
        // Each token-giving call replaces the stored token; the expected values are the stub's
        // tokens for each method and user.
        assertEquals("regist-alice", token());
        info("login", ALICE, "cbLogin");
        assertEquals("token-alice", token());
        info("ssoLogin", "{\"loginName\":\"bob\"}", "cbSsoLogin");
        assertEquals("sso-bob", token());
        info("bindUserRelation", "{\"loginName\":\"alice\",\"bindUser\":\"a@corp\"}", "cbBindUserRelation");
        assertEquals("bind-alice", token());
        assertEquals("code sent to 138", info("validateCode", "{\"phone\":\"138\"}", "cbValidateCode").getString("info"));
        assertEquals("W-1", info("boundOtherInfo", "{\"workCard\":\"W-1\"}", "cbBoundOtherInfo")
                .getJSONObject("info").getString("workCard"));
        assertEquals("bind code 42 accepted", info("validateBindCode", "{\"code\":\"42\"}", "cbValidateBindCode")
                .getString("info"));
        info("changePassword", ALICE, "cbChangePassword");
        assertEquals("changed-alice", token());
        // Without arguments, logout sends the stored token; with an accessToken argument it uses
        // that one instead.
        assertEquals("logged out changed-alice", info("logout", "", "cbLogout").getString("info"));
        assertEquals("logged out t-9", info("logout", "{\"accessToken\":\"t-9\"}", "cbLogout").getString("info"));
        String image = info("getVerificationImage", "", "cbGetVerificationImage").getJSONObject("info").getString("imagePath");
        assertEquals(661, new File(image).length());
    }

    @Test
    public void aLoginWithoutItsFieldsFailsAndDropsTheToken() throws Exception {
        // Seeding a token shows that a rejected login clears the old one instead of leaving it.
        EMMTokenUtils.saveAccessToken(activity, "emm-example", "old");

        call(main, "login", "{}");

        JSONObject result = callback(main, "cbLogin");
        assertEquals("fail", result.getString("status"));
        assertEquals("loginName and password are required", result.getString("info"));
        assertEquals("", token());
    }

    @Test
    public void aCertificateLoginGoesToTheCaServer() throws Exception {
        // cert_infor maps the MD5 of a login name to that user's certificate path; the certificate
        // login looks it up there.
        SharedPrefUtils.putString(activity, "cert_infor", MD5Encryption.getMD5Code("alice"), "/certs/alice.p12");

        // The second element turns on certificate mode and names caurl as the server that gets the
        // login.
        call(main, "login", "[" + ALICE + ", {\"isCertificate\":true,\"certPwd\":\"pw\","
                + "\"caurl\":\"http://127.0.0.1:18741/ca\"}]");

        assertEquals("ca-alice", callback(main, "cbLogin").getJSONObject("info").getString("accessToken"));
        // The login is posted under the caurl base path, not the default server's.
        assertTrue(log().contains("POST /ca/login/"));
    }

    @Test
    public void releasingAUserRelationGivesTheV3Result() throws Exception {
        JSONObject released = info("releaseUserRelation", "{\"loginName\":\"alice\",\"bindUser\":\"a@corp\"}",
                "cbReleaseUserRelation");
        // The form body encodes "@" as "%40".
        assertTrue(log().contains("POST /mam/appIn/releaseUserRelation/ loginName=alice&bindUser=a%40corp"));
        assertEquals("a@corp", released.getJSONObject("info").getString("bindUser"));
        assertTrue(released.getJSONObject("info").getBoolean("released"));

        // The next reply is the failure stub, so the same call now reports fail with its message.
        server.answers("release-fail.json");
        call(main, "releaseUserRelation", "{\"loginName\":\"alice\",\"bindUser\":\"b@corp\"}");
        JSONObject refused = callback(main, "cbReleaseUserRelation");
        assertEquals("fail", refused.getString("status"));
        assertEquals("b@corp is not bound to alice", refused.getString("info"));
    }

    @Test
    public void theUserCertificateIsFetchedWithTheCheckCodeTyped() throws Exception {
        call(main, "queryUserCertFile", "{\"loginName\":\"alice\"}");
        dialogWith("[下载证书]");
        // The stub refuses this code; the failure must also close the dialog.
        Example.field().setText("1234");
        Example.click("下载证书");
        JSONObject refused = callback(main, "cbQueryUserCertFile");
        assertEquals("fail", refused.getString("status"));
        assertFalse(anyDialogShowing());

        call(main, "queryUserCertFile", "{\"loginName\":\"alice\"}");
        dialogWith("[下载证书]");
        // A second attempt with the code the stub accepts.
        Example.field().setText("8888");
        Example.click("下载证书");
        String path = callback(main, "cbQueryUserCertFile").getJSONObject("info").getString("certPath");

        // The typed check code travels in the query string of the download request.
        assertTrue(log().contains("POST /mam/emm/certManage/downLoadCert?checkCode=8888"));
        assertEquals(new File("stubs/emm-server/files/cert-8888.p12").length(), new File(path).length());
        // The saved path is stored under the MD5 of the login name, the same map the certificate
        // login reads.
        assertEquals(path, SharedPrefUtils.getString(activity, "cert_infor", MD5Encryption.getMD5Code("alice")));
    }

    @Test
    public void theCertificateDownloadLeavesThePageFreeAndADownloadWithoutAConnectionFails() throws Exception {
        // With no connection, getGetFileData returns false.
        assertFalse(EMMHttpClient.getGetFileData(activity, null, "", new File(activity.getFilesDir(), "none")));

        call(main, "queryUserCertFile", "{\"loginName\":\"alice\"}");
        dialogWith("[下载证书]");
        // The stub is replaced by a socket on the same port with a backlog of 1, which accepts the
        // connection but never answers, so the download hangs.
        server.stop();
        try (ServerSocket silent = new ServerSocket(Example.SERVER_PORT, 1, InetAddress.getLoopbackAddress())) {
            long start = System.currentTimeMillis();
            Example.click("下载证书");
            // The click must return within 5 seconds while the request hangs, which shows the
            // download does not run on the calling thread.
            assertTrue(System.currentTimeMillis() - start < 5000);
            assertFalse(anyDialogShowing());
            // Closing the accepted connection ends the hanging request, so the plugin can report
            // its failure.
            silent.accept().close();
        }
        assertEquals("fail", callback(main, "cbQueryUserCertFile").getString("status"));
    }
}
