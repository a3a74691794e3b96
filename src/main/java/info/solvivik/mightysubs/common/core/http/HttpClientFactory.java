/*
 * Builds HttpClient variants that differ only in how they turn a response stream into a result:
 * parsed JSON, plain text, a DOM document, a file saved by the application's file helper, or a zip
 * archive written to the cache directory. Every parse or I/O failure inside a transform is wrapped
 * in TransformStreamException, so callers catch a single type. streamToString is the shared text
 * reader used by the JSON and string variants.
 */
package info.solvivik.mightysubs.common.core.http;

import info.solvivik.mightysubs.common.MightySubsApplication;
import info.solvivik.mightysubs.common.R;
import info.solvivik.mightysubs.common.core.data.UrlInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class HttpClientFactory {

	
	public static HttpClient<JSONObject> getJsonHttpClient(final HttpClientHelper httpClientHelper) {
		return new HttpClient<JSONObject>(httpClientHelper) {
			@Override
			protected JSONObject transformStream(InputStream is, UrlInfo urlInfo) throws TransformStreamException {
				JSONObject res = null;
				try {
					// The whole body is read as UTF-8 text before parsing, so the full response is
					// held in memory.
					res = new JSONObject(streamToString(is, true));
				}
				catch (Exception e) {
					throw new TransformStreamException(e);
				}
				return res;
			}
		};
	}

	public static HttpClient<String> getStringHttpClient(final HttpClientHelper httpClientHelper) {
	    return new HttpClient<String>(httpClientHelper) {
            @Override
            protected String transformStream(InputStream is, UrlInfo urlInfo) throws TransformStreamException {
                String res = null;
                try {
                    // Lines come back joined by "\n", whatever line endings the server used.
                    res = streamToString(is, true);
                }
                catch (Exception e) {
                    throw new TransformStreamException(e);
                }
                return res;
            }
	    };
	}

	public static HttpClient<Document> getXmlHttpClient(final HttpClientHelper httpClientHelper) {
	    return new HttpClient<Document>(httpClientHelper) {
        	@Override
        	protected Document transformStream(InputStream is, UrlInfo urlInfo) throws TransformStreamException {
        		Document doc = null;
        		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        		DocumentBuilder db;
        		try {
        			// Entities are neither fetched from outside nor expanded into the document
        			dbf.setExpandEntityReferences(false);
        			db = dbf.newDocumentBuilder();
        			// Any external entity, the DTD included, resolves to an empty input, so
        			// parsing never opens the referenced resource.
        			db.setEntityResolver(new EntityResolver() {
        				@Override
        				public InputSource resolveEntity(String publicId, String systemId) {
        					return new InputSource(new StringReader(""));
        				}
        			});
        			doc = db.parse(is);
        		}
        		catch (Exception e) {
        			throw new TransformStreamException(e);
        		}
        		return doc;
        	}
	    };
	}
        
	public static HttpClient<File> getFileHttpClient(final HttpClientHelper httpClientHelper, final MightySubsApplication context) {
	    return new HttpClient<File>(httpClientHelper) {
	        @Override
	        protected File transformStream(InputStream is, UrlInfo urlInfo) throws TransformStreamException {
	            File f = null;
	            try {
	                f = context.getFileHelper().saveInCache(is, urlInfo);
	            }
	            catch (Exception e) {
	                // The message is built from the app's error_extracting_subtitle string and the
	                // cause's message, or the cause's class name when that message is null.
	                throw new TransformStreamException(context.getString(R.string.error_extracting_subtitle, e.getMessage() == null ?
	                        e.getClass().getName() : e.getMessage()), e);
	            }
	            return f;
	        }
	    };
	}
	
	public static HttpClient<ZipFile> getZipHttpClient(final HttpClientHelper httpClientHelper, final MightySubsApplication context) {
        return new HttpClient<ZipFile>(httpClientHelper) {
            @Override
        	protected ZipFile transformStream(InputStream is, UrlInfo urlInfo) throws TransformStreamException {
        		OutputStream fos = null;
        		ZipFile zipFile = null;
				File cacheZipFile = null;
        		
                try {
                	// Save the zipfile in the cache dir
                	cacheZipFile = new File(context.getFileHelper().getCacheDir(), urlInfo.getFileName());
					fos = new FileOutputStream(cacheZipFile);
					int len;
					byte[] buf = new byte[1024];
					// Copies in 1 KB chunks until read returns -1; this method does not close the
					// input stream itself.
					while ((len = is.read(buf)) != -1)
						fos.write(buf, 0, len);

                    // The ZipFile is opened only after the full copy, so it sees a complete file;
                    // a body that is not a zip fails here and is wrapped.
                    zipFile = new ZipFile(cacheZipFile);
                }
                catch (Exception e) {
                	throw new TransformStreamException(e);
                }
                finally {
                	// The output stream is closed on both paths, and a failure to close also
                	// surfaces as TransformStreamException.
                	if (fos != null) {
                		try {
                			fos.close();
                		}
                		catch (IOException e) { throw new TransformStreamException(e); }
                	}
                }
                return zipFile;
            }
        };	    
	}
	
	/**
	 * Reads UTF-8 lines and optionally ends each with "\n": "a\r\nb" gives "a\nb\n" with true and
	 * "ab" with false. A null stream yields "", and a non-null stream is closed after reading.
	 */
	public static String streamToString(InputStream is, boolean crAtEndOfLine) throws IOException {
		String res = "";
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
					if (crAtEndOfLine)
						sb.append("\n");
				}
			}
			finally {
				is.close();
			}
			res = sb.toString();
		}
		return res;
	}
}
