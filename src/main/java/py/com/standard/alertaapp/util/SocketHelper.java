/*
 * Wraps an existing socket in TLS with client authentication. It loads two PKCS12 stores from raw
 * resources: the server certificates used as the trust store and the client credentials used as
 * the key store. It then builds an Apache SSLSocketFactory from them and layers it over the given
 * socket for host and port. Any failure is caught and logged, and null is returned, so callers
 * must check the result.
 */
package py.com.standard.alertaapp.util;

import android.content.Context;

import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

import py.com.standard.alertaapp.R;

public class SocketHelper {

    public static Socket createSocket(Socket socket, Context context, String host, int port) {
        Socket ret = null;
        try {
            //Loading the client truststore
            InputStream clientTruststoreIs = context.getResources().openRawResource(R.raw.server);
            // The store type and password must match the bundled resource, or load throws and the
            // method returns null.
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(clientTruststoreIs, "KEYSTORE_PASSWORD".toCharArray());
            clientTruststoreIs.close();
            System.out.println("Loaded server certificates: " + trustStore.size());
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);

            //Loading the client keystore
            InputStream keyStoreStream = context.getResources().openRawResource(R.raw.client);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(keyStoreStream, "KEYSTORE_PASSWORD".toCharArray());
            keyStoreStream.close();

            System.out.println("Loaded client certificates: " + keyStore.size());
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());

            // TLS with the key store and its password for the client side and the trust store for
            // checking the server; the null arguments leave the random source and host name
            // resolver at the factory's defaults.
            SSLSocketFactory socketFactory = new SSLSocketFactory(
                    "TLS",
                    keyStore,
                    "KEYSTORE_PASSWORD",
                    trustStore,
                    null,
                    null);

            // Passing false for autoClose means closing the returned TLS socket leaves the
            // original socket open, so the caller keeps ownership of it.
            ret = socketFactory.createSocket(socket, host, port, false);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return ret;
    }
}
