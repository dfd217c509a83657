// Stand-in for the app's backend server, which can't be had. It answers the one request that
// ExtractDownloadPlugin makes of it, GET CONTEXTsightableBundle/fetch/ID over HTTPS, with the bytes
// of the file ID.zip in the folder it is given, and 404 where there is none. Its key is the default
// SSL context's: the key store that javax.net.ssl.keyStore names (the build makes target/backend.p12).
// Run: java -Djavax.net.ssl.keyStore=target/backend.p12 -Djavax.net.ssl.keyStorePassword=changeit
//      stubs/backend/BundleServer.java PORT DIR [CONTEXT]   (CONTEXT is "/" unless given)
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public class BundleServer
{
    public static HttpServer start(int port, final File dir, String context) throws IOException, GeneralSecurityException
    {
        final String prefix = context + "sightableBundle/fetch/";
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext(prefix, new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                String id = exchange.getRequestURI().getPath().substring(prefix.length());
                File zip = new File(dir, id + ".zip");
                if (!"GET".equals(exchange.getRequestMethod()) || !zip.isFile())
                {
                    exchange.sendResponseHeaders(404, -1);
                }
                else
                {
                    exchange.sendResponseHeaders(200, zip.length());
                    try (OutputStream out = exchange.getResponseBody())
                    {
                        Files.copy(zip.toPath(), out);
                    }
                }
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException
    {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : "/");
        System.out.println("Serving " + args[1] + " on port " + server.getAddress().getPort());
    }
}
