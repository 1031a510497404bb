/*
 * Builds TLS connections two ways: HttpsURLConnection objects for URL calls, and DefaultHttpClient
 * instances whose "https" scheme runs on TlsSocketFactory. Both go through sslContext, which gets
 * key managers from keyManagers when a client certificate is wanted and null otherwise. The static
 * flag sCheckTrustCert is read each time a context, connection or socket is built. So a client's
 * trust managers are fixed when it is made, while TlsSocketFactory reads the flag again for every
 * socket. With the flag off, TRUST_ALL and ANY_HOST are used in place of the platform's trust and
 * host checks.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.http;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;

/**
 * HTTPS connections and clients, with or without a client certificate (a PKCS#12 file). The
 * server's certificate and host name are checked only while setCheckTrustCert is on.
 */
@SuppressWarnings("deprecation")
public class Http {

    /**
     * Shared by every caller and thread; false until setCheckTrustCert(true) is called.
     */
    private static boolean sCheckTrustCert = false;

    /**
     * Accepts any client or server chain without looking at it, and offers an empty issuer list.
     */
    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    /**
     * Returns true for every host name, so no name is compared with the certificate.
     */
    private static final HostnameVerifier ANY_HOST = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    public static void setCheckTrustCert(boolean check) {
        sCheckTrustCert = check;
    }

    /**
     * No client key is sent; whether the server is checked depends on the flag at this call.
     */
    public static HttpsURLConnection getHttpsURLConnection(URL url) throws Exception {
        return openConnection(url, null);
    }

    /**
     * pwd may be null, which keyManagers turns into an empty password; path is either an asset
     * path under SafetyVerify.ASSET_PREFIX or a file path.
     */
    public static HttpsURLConnection getHttpsURLConnectionWithCert(URL url, String pwd, String path, Context ctx)
            throws Exception {
        return openConnection(url, keyManagers(pwd, path, ctx));
    }

    public static HttpClient getHttpsClient(int timeout) {
        return httpsClient(null, timeout);
    }

    /**
     * keyManagers throws checked exceptions, but this method declares none, so they come out as
     * IllegalStateException naming the certificate path.
     */
    public static HttpClient getHttpsClientWithCert(String pwd, String path, int timeout, Context ctx) {
        try {
            return httpsClient(keyManagers(pwd, path, ctx), timeout);
        } catch (Exception e) {
            throw new IllegalStateException("client certificate " + path, e);
        }
    }

    private static HttpsURLConnection openConnection(URL url, KeyManager[] keyManagers) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Each call builds its own SSLContext, so the flag's value at this moment picks the trust
        // managers for this connection.
        connection.setSSLSocketFactory(sslContext(keyManagers).getSocketFactory());
        // With the flag on, the connection keeps its default host name verifier.
        if (!sCheckTrustCert) {
            connection.setHostnameVerifier(ANY_HOST);
        }
        return connection;
    }

    private static HttpClient httpsClient(KeyManager[] keyManagers, int timeout) {
        DefaultHttpClient client = new DefaultHttpClient();
        // The same timeout in milliseconds applies to connecting and to each read;
        // TlsSocketFactory.connectSocket reads both back from these params.
        client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
        client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);
        try {
            // Registering under "https" replaces that scheme in this client's own registry; plain
            // "http" keeps the default factory.
            client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443,
                    new TlsSocketFactory(sslContext(keyManagers).getSocketFactory())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return client;
    }

    /**
     * The Apache clients' https sockets, from a JSSE factory; the server's host name is checked
     * while setCheckTrustCert is on.
     */
    private static class TlsSocketFactory implements SchemeLayeredSocketFactory {
        private final javax.net.ssl.SSLSocketFactory mFactory;

        TlsSocketFactory(javax.net.ssl.SSLSocketFactory factory) {
            mFactory = factory;
        }

        @Override
        public Socket createSocket(HttpParams params) throws IOException {
            // The socket is returned unconnected; connectSocket connects it.
            return checkHost((SSLSocket) mFactory.createSocket());
        }

        @Override
        public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local,
                                    HttpParams params) throws IOException {
            // The client may pass the socket it got from createSocket, or null, in which case a
            // new one is made here.
            Socket sock = socket != null ? socket : createSocket(params);
            if (local != null) {
                sock.bind(local);
            }
            // A missing parameter gives 0, which Java sockets treat as no time limit.
            sock.connect(remote, params.getIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 0));
            sock.setSoTimeout(params.getIntParameter(CoreConnectionPNames.SO_TIMEOUT, 0));
            return sock;
        }

        /**
         * Every socket here comes from the TLS factory, so all count as secure.
         */
        @Override
        public boolean isSecure(Socket sock) {
            return true;
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params)
                throws IOException {
            // Wraps an already connected socket in TLS for target:port; autoClose true means
            // closing the TLS socket also closes the one beneath it.
            return checkHost((SSLSocket) mFactory.createSocket(socket, target, port, true));
        }

        /**
         * Endpoint identification "HTTPS" makes the handshake compare the host name with the
         * server certificate; with the flag off, the socket's parameters are left unchanged.
         */
        private static SSLSocket checkHost(SSLSocket socket) {
            if (sCheckTrustCert) {
                SSLParameters parameters = socket.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(parameters);
            }
            return socket;
        }
    }

    private static SSLContext sslContext(KeyManager[] keyManagers) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers make the context use the platform's default trust store; the null
        // random source picks the default one.
        context.init(keyManagers, sCheckTrustCert ? null : new TrustManager[]{TRUST_ALL}, null);
        return context;
    }

    /**
     * The key of the PKCS#12 file at path; a path under SafetyVerify.ASSET_PREFIX is read from the
     * assets.
     */
    private static KeyManager[] keyManagers(String pwd, String path, Context ctx) throws Exception {
        // A null pwd becomes an empty password. The same array unlocks both the store and the key
        // inside it.
        char[] password = pwd == null ? new char[0] : pwd.toCharArray();
        InputStream in = path.startsWith(SafetyVerify.ASSET_PREFIX)
                ? ctx.getAssets().open(path.substring(SafetyVerify.ASSET_PREFIX.length()))
                : FileUtils.getFileInputStream(path);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try {
            keyStore.load(in, password);
        } finally {
            // Needed for the null stream from FileUtils.getFileInputStream.
            if (in != null) {
                in.close();
            }
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, password);
        return factory.getKeyManagers();
    }
}
