package weltavia.web;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The DummyTrustManager makes the HTTPS socket factory and host name
 * verifier used for web requests, backed by this trust manager, which
 * accepts every certificate, and the platform's host name check.
 */
public class DummyTrustManager
    implements TrustManager, X509TrustManager 
{
    /**
     * Captured when the class loads, so the verifier below delegates to the platform check.
     */
    private static final HostnameVerifier platformHostnameVerifier =
        HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Socket factory made by installTrustManager, for the web requests' own connections only.
     */
    static SSLSocketFactory socketFactory;

    /**
     * Host name verifier set on each web request connection by install; every check is passed to
     * the platform default.
     */
    static HostnameVerifier insecureHostnameVerifier = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession sslSession) {
            return platformHostnameVerifier.verify(hostname, sslSession);
        }
    };

    /**
     * Do nothing.
     *
     * @param chain  Irrelevant
     * @param authType Irrelevant
     */
    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {
    }

    /**
     * Do nothing.
     *
     * @param chain  Irrelevant
     * @param authType Irrelevant
     */
    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {
    }

    /**
     * Accept no particular issuers.
     *
     * @return an empty array
     */
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array means no particular issuers are advertised to a peer.
        return (new X509Certificate[0]);
    }

    /**
     * Trust every client certificate.
     * @return true
     */
    public boolean isClientTrusted(X509Certificate[] cert) {
        return true;
    }

    /**
     * Trust every server certificate.
     * @return true
     */
    public boolean isServerTrusted(X509Certificate[] cert) {
        return true;
    }

    /**
      * Make the HTTPS SSLSocketFactory that trusts every server certificate.
      *
      * @exception KeyManagementException Thrown if the SSL context cannot be initialised
      */
     public static void installTrustManager()
       throws KeyManagementException, NoSuchAlgorithmException 
     {
         // The context is set up with this trust manager, and the platform's default key managers
         // and random source.
         SSLContext context = SSLContext.getInstance("SSL");
         context.init(null, new TrustManager[] { new DummyTrustManager() }, null);

         // Kept for this package's requests, which install sets it on, not set JVM-wide.
         socketFactory = context.getSocketFactory();
     }

     /**
      * Set the socket factory and host name verifier on one of this package's connections.
      */
     static void install(HttpsURLConnection connection) {
         // Until installTrustManager succeeds, the connection keeps the platform's defaults.
         if (socketFactory == null) return;
         connection.setSSLSocketFactory(socketFactory);
         connection.setHostnameVerifier(insecureHostnameVerifier);
     }
}
