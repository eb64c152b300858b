/*
 * Runs a local HTTPS server for the receipt tests. It builds a keystore once per JVM with keytool
 * and uses it both as the server's key and as the only trust source for outgoing HTTPS. It records
 * each request body and each X-Cliente header in lists the tests read.
 */
package com.lorvonor.os;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The receipt server: HTTPS on this machine, with a certificate for 127.0.0.1 from a keystore made
 * here, which this JVM then trusts. Keeps the body of each POST.
 */
public final class ServidorRecibos implements AutoCloseable {
    /**
     * Password for both the keystore and its key.
     */
    private static final char[] CLAVE = "recibos".toCharArray();
    /**
     * Cached keystore file, shared by every instance in this JVM.
     */
    private static File almacen;

    /**
     * Copy-on-write lists, because the handler runs on the server's thread while the tests read
     * them.
     */
    public final List<String> cuerpos = new CopyOnWriteArrayList<>();
    public final List<String> clientes = new CopyOnWriteArrayList<>();
    private final HttpsServer servidor;

    public ServidorRecibos() throws Exception {
        KeyStore claves = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(almacen())) {
            claves.load(in, CLAVE);
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(claves, CLAVE);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the same keystore makes the self-signed certificate valid for clients.
        tm.init(claves);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        // Process-wide: every HttpsURLConnection opened later in this JVM uses this context, so it
        // accepts this server's certificate and no other.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 picks a free port, which url() reads back; backlog 0 uses the system default.
        servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(tls));
        servidor.createContext("/", intercambio -> {
            try (InputStream in = intercambio.getRequestBody()) {
                cuerpos.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            clientes.add(intercambio.getRequestHeaders().getFirst("X-Cliente"));
            // A length of -1 means the response has no body.
            intercambio.sendResponseHeaders(204, -1);
            intercambio.close();
        });
        servidor.start();
    }

    private static synchronized File almacen() throws Exception {
        if (almacen != null) return almacen;
        File f = File.createTempFile("recibos", ".p12");
        // Removes the empty temp file so keytool creates the keystore itself instead of reading an
        // empty one.
        f.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "recibos", "-keyalg", "RSA",
            "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", new String(CLAVE))
            .redirectErrorStream(true).start();
        // keytool's output is merged into stdout, so a failure carries its message.
        if (p.waitFor() != 0) throw new IllegalStateException(new String(p.getInputStream().readAllBytes()));
        f.deleteOnExit();
        return almacen = f;
    }

    /** The receipt URL on this server, ending in /api/chat/recibo. */
    public String url() {
        return "https://127.0.0.1:" + servidor.getAddress().getPort() + "/api/chat/recibo";
    }

    @Override
    public void close() {
        servidor.stop(0);
    }
}
