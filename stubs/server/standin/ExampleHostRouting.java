// Stand-in for the project's servers: sends every https://*.example URL to the local StandInServer.
package standin;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;

/**
 * Installed once per JVM. For "https" it hands out a handler that opens
 * http://127.0.0.1:PORT/HOST/PATH?QUERY for hosts ending in ".example" (PORT from the System
 * property "standin.port", read at each call) and refuses every other host, as there is no network
 * here. Every other protocol is left to the JDK's own handlers.
 */
public final class ExampleHostRouting implements URLStreamHandlerFactory {

    private ExampleHostRouting() {
    }

    /** Installs the factory unless some class loader already did (System property "standin.routing"). */
    public static synchronized void install() {
        synchronized (System.getProperties()) {
            if ("on".equals(System.getProperty("standin.routing"))) {
                return;
            }
            try {
                URL.setURLStreamHandlerFactory(new ExampleHostRouting());
            } catch (Error alreadySet) {
                // Another factory is set already; nothing more can be done here.
            }
            System.setProperty("standin.routing", "on");
        }
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "https".equalsIgnoreCase(protocol) ? new Handler() : null;
    }

    private static final class Handler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return local(u).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return local(u).openConnection();
        }

        private static URL local(URL u) throws IOException {
            String host = u.getHost();
            if (host == null || !host.endsWith(".example")) {
                throw new UnknownHostException(host);
            }
            String port = System.getProperty("standin.port");
            if (port == null) {
                throw new UnknownHostException(host + " (the stand-in server is not started)");
            }
            String file = u.getFile().replace(" ", "%20");
            return new URL("http", "127.0.0.1", Integer.parseInt(port), "/" + host + file);
        }
    }
}
