/*
 * Describes where a subtitle comes from: either a URI with an optional file name, a compression
 * type and extra HTTP request headers, or an already open stream with no URI. TusubtituloFetcher
 * builds one per chosen subtitle, taking the compression from the file name's extension and adding
 * a Referer header. Being its own UrlInfoHolder, it is already resolved, but it carries no fetcher
 * or language.
 */
package info.solvivik.mightysubs.common.core.data;

import info.solvivik.mightysubs.common.core.helper.FileHelper;
import info.solvivik.mightysubs.common.core.model.show.Language;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class UrlInfo implements UrlInfoHolder
{
  public enum CompressionType
  {
    ZIP(FileHelper.Extension.ZIP),
    GZIP(FileHelper.Extension.GZIP),
    NONE(null);

    private FileHelper.Extension ext;

    private CompressionType(FileHelper.Extension ext)
    {
      this.ext = ext;
    }

    public FileHelper.Extension getExt()
    {
      return this.ext;
    }

    /**
     * Any extension that no constant declares, including null, gives NONE.
     */
    public static CompressionType fromExt(FileHelper.Extension ext)
    {
      for (CompressionType type : values())
      {
        if (ext != null && type.getExt() == ext)
          return type;
      }
      return CompressionType.NONE;
    }
  }
  
  private URI url;
  private String fileName;
  private CompressionType compressionType;
  private Map<String, String> headers;
  private InputStream subtitleStream;

  public UrlInfo(URI url, String fileName)
  {
    this(url, fileName, CompressionType.NONE);
  }
  
  /**
   * The stream is taken as the subtitle as is, so compression is NONE and there is no URI to
   * fetch.
   */
  public UrlInfo(InputStream subtitleStream, String fileName)
  {
    this.url = null;
    this.fileName = fileName;
    this.compressionType = CompressionType.NONE;
    this.subtitleStream = subtitleStream;
    this.headers = new HashMap<String, String>();
  }

  public UrlInfo(URI url, String fileName, CompressionType compressionType)
  {
    this.url = url;
    this.fileName = fileName;
    this.compressionType = compressionType;
    this.subtitleStream = null;
    this.headers = new HashMap<String, String>();
  }

  public UrlInfo(URI url)
  {
    this(url, null, CompressionType.NONE);
  }

  /**
   * Returns itself, so a resolved result can stand where a holder is expected.
   */
  @Override
  public UrlInfo getUrlInfo() throws Exception
  {
    return this;
  }
  
  public URI getUrl()
  {
    return url;
  }

  public void setUrl(URI url)
  {
    this.url = url;
  }
  
  public String getFileName()
  {
    return this.fileName;
  }

  public void setFileName(String fileName)
  {
    this.fileName = fileName;
  }

  public CompressionType getCompressionType()
  {
    return this.compressionType;
  }

  public void setCompressionType(CompressionType compressionType)
  {
    this.compressionType = compressionType;
  }

  public InputStream getSubtitleStream()
  {
    return subtitleStream;
  }

  public void setSubtitleStream(InputStream subtitleStream)
  {
    this.subtitleStream = subtitleStream;
  }

  public void addHeader(String name, String value)
  {
    this.headers.put(name, value);
  }

  /**
   * The live map is returned, so a caller's changes show up here.
   */
  public Map<String, String> getHeaders()
  {
    return this.headers;
  }

  /**
   * Holders that must report a fetcher or language need another implementation.
   */
  @Override
  public String getFetcher()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public Language getLanguage()
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Null when built through UrlInfo(URI).
   */
  @Override
  public String toString()
  {
    return this.fileName;
  }
}
