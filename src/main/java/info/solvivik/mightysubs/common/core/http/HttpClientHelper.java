/*
 * Builds one DefaultHttpClient over a pooled connection manager and hands it out, both directly
 * and through two execute shortcuts. Plain http goes to port 80 and https to port 443 through the
 * registered socket factories, and no other scheme is registered. Callers running at the same time
 * share this client, so the connection pool and the client's cookie store are shared state.
 */
package info.solvivik.mightysubs.common.core.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * Owns the one HTTP client of the application. Up to three subtitle tasks run at once, so its
 * connections come from a thread-safe pool. The client keeps its cookies across requests (the
 * default cookie store of DefaultHttpClient), which holds a site's login session.
 */
public class HttpClientHelper {

    /**
     * Connections per site, one for each task the application runs at once.
     */
    private static final int MAX_CONNECTIONS_PER_ROUTE = 3;

    private DefaultHttpClient httpClient;

    public HttpClientHelper() {
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        // Android's own SSLSocketFactory (its system classes include it) is taken before the
        // library's, and only shares this older form with it.
        schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(schemes);
        // Without this line, each site would be capped by the pool's own per-route default rather
        // than by MAX_CONNECTIONS_PER_ROUTE.
        connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);
        this.httpClient = new DefaultHttpClient(connectionManager);
    }

    public DefaultHttpClient getHttpClient() {
        return httpClient;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        // Runs in the client's default context, so the request sends the shared cookies and the
        // response updates them. As with any pooled HttpClient response, the caller must consume
        // or release the entity, or its connection is not returned to the pool.
        return httpClient.execute(request);
    }

    /**
     * The context may carry its own cookie store, used instead of the client's.
     */
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        return httpClient.execute(request, context);
    }
}
