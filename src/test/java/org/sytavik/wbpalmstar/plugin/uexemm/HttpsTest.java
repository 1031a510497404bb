package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppStatusInfo;

/**
 * An EMM server over TLS that answers with the client certificate's subject, or "none": it trusts
 * the certificate the server stand-in hands out.
 */
public class HttpsTest extends PluginHarness {

    /**
     * The same file and password serve as the server key, the server trust store and the client
     * certificate.
     */
    private static final String CERT = "stubs/emm-server/files/cert-8888.p12";
    private static final String URL = "https://127.0.0.1:18742/mam/appIn/x";
    private HttpsServer mTls;

    @Before
    public void startTlsServer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(CERT), "example-cert".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "example-cert".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the key store itself means the server accepts a client certificate taken from
        // the same file.
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        mTls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 18742), 0);
        mTls.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                // Client authentication is wanted, not needed. A handshake without a client
                // certificate still completes, and the handler can then answer "none".
                params.setWantClientAuth(true);
            }
        });
        mTls.createContext("/", exchange -> {
            String client;
            try {
                // getPeerPrincipal throws when the client presented no certificate, and the catch
                // turns that into "none".
                client = ((HttpsExchange) exchange).getSSLSession().getPeerPrincipal().getName();
            } catch (Exception e) {
                client = "none";
            }
            byte[] body = client.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mTls.start();
    }

    @After
    public void stopTlsServer() {
        mTls.stop(0);
        AppStatusInfo.setCheckService(false);
        EMMHttpClient.setCertificate(false, null, null, null);
    }

    @Test
    public void theClientCertificateIsShownAndTheServerCheckedOnlyWhenSwitchedOn() throws Exception {
        AppStatusInfo.setCheckService(true);
        EMMHttpClient.setCertificate(true, "example-cert", CERT, activity);
        // With the service check on, getGetData is expected to give an empty result even though
        // the certificate is set.
        assertEquals("", EMMHttpClient.getGetData(activity, null, URL).getResult());

        AppStatusInfo.setCheckService(false);
        EMMHttpClient.setCertificate(false, null, null, null);
        // With both switches off, the request succeeds without a client certificate, so the
        // subject is "none".
        assertEquals("none", EMMHttpClient.getGetData(activity, null, URL).getResult());

        EMMHttpClient.setCertificate(true, "example-cert", CERT, activity);
        // Once the certificate is switched on again, the server sees its subject. getHttpClientEx
        // presents it too when a request is executed directly.
        assertEquals("CN=emm-example-user", EMMHttpClient.getGetData(activity, null, URL).getResult());
        HttpResponse response = EMMHttpClient.getHttpClientEx(activity).execute(new HttpGet(URL));
        assertEquals("CN=emm-example-user", EntityUtils.toString(response.getEntity()));
    }
}
