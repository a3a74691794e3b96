/*
 * Fetches a URL through HttpClientHelper with GET or POST and turns the response body into a value
 * of type T, which each subclass defines by implementing the abstract stream transform. doGet and
 * doPost build the request, then getResponse executes it, with a cookie store when one is given.
 * It passes the entity's stream to transformStream, then closes the stream and consumes the
 * entity. The public transformStream(UrlInfo) instead converts a stream the UrlInfo already holds,
 * without sending any request.
 */
package info.solvivik.mightysubs.common.core.http;

import android.util.Log;

import info.solvivik.mightysubs.common.core.data.UrlInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Class : <T> is the type into which transformStream will convert the response string.
 */
public abstract class HttpClient<T> {

    /**
     * Performs the actual HTTP execution and is shared by every request this instance makes.
     */
    private HttpClientHelper httpClientHelper;

    public HttpClient(HttpClientHelper httpClientHelper) {
        this.httpClientHelper = httpClientHelper;
    }

    public HttpClientHelper getHttpClientHelper() {
        return httpClientHelper;
    }

    /**
     * Transforms the subtitle stream held by the given UrlInfo, then closes it
     */
    public T transformStream(UrlInfo urlInfo) throws TransformStreamException, IOException {
        // Returns null when the UrlInfo holds no stream; otherwise the stream is closed even if
        // the transform throws.
        T res = null;
        if (urlInfo.getSubtitleStream() != null) {
            try {
                res = transformStream(urlInfo.getSubtitleStream(), urlInfo);
            } finally {
                urlInfo.getSubtitleStream().close();
            }
        }
        return res;
    }

    /**
     * To be implemented with code to transform the HttpResponse into the desired type
     * @param is : the inputStream from which to read the data
     * @throws TransformStreamException 
     */
    protected abstract T transformStream(InputStream is, UrlInfo urlInfo) throws TransformStreamException;

    public T doGet(UrlInfo urlInfo) throws IOException, URISyntaxException, TransformStreamException {
        return doGet(urlInfo, null);
    }

    public T doGet(URI url) throws IOException, URISyntaxException, TransformStreamException {
        return doGet(new UrlInfo(url), null);
    }

    public T doGet(URI url, CookieStore cs) throws IOException, URISyntaxException, TransformStreamException {
        return doGet(new UrlInfo(url), cs);
    }

    /**
     * Every header in the UrlInfo map is copied onto the request, and setHeader replaces rather
     * than appends, so each name is sent once.
     */
    public T doGet(UrlInfo urlInfo, CookieStore cs) throws IOException, URISyntaxException, TransformStreamException {
        HttpGet method = new HttpGet(urlInfo.getUrl());
        for (String headerName : urlInfo.getHeaders().keySet())
            method.setHeader(headerName, urlInfo.getHeaders().get(headerName));
        return getResponse(urlInfo, method, cs);
    }

    /**
     * Params are sent form-encoded in UTF-8 in the body; unlike doGet, the UrlInfo's headers are
     * not applied here.
     */
    public T doPost(UrlInfo urlInfo, CookieStore cs, List<NameValuePair> params) throws IOException, URISyntaxException, TransformStreamException {
        HttpPost method = new HttpPost(urlInfo.getUrl());
        method.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        return getResponse(urlInfo, method, cs);
    }

    private T getResponse(UrlInfo urlInfo, HttpUriRequest request, CookieStore cs) throws IOException, TransformStreamException {
        T res = null;
        InputStream data = null;

        HttpResponse response = null;
        // With a cookie store, a fresh context carries it, so stored cookies go out with the
        // request and cookies set by the response land in that store.
        if (cs != null) {
            HttpContext ctx = new BasicHttpContext();
            ctx.setAttribute(ClientContext.COOKIE_STORE, cs);
            response = httpClientHelper.execute(request, ctx);
        } else {
            response = httpClientHelper.execute(request);
        }

        // A null response, or a response without an entity, yields null rather than an exception.
        if (response != null) {
            Log.d("MightySubs", "Status : " + response.getStatusLine().getStatusCode() + ", " + response.getStatusLine().getReasonPhrase());

            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) {
                try {
                    data = resEntity.getContent();
                    res = transformStream(data, urlInfo);
                } finally {
                    if(data != null) {
                        data.close();
                    }
                    if(resEntity != null) {
                        resEntity.consumeContent();
                    }
                }
            }
        }

        return res;
    }

}
