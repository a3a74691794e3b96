/*
 * Subtitle result with a file name, fetcher and language, whose download details getUrlInfo
 * resolves on demand.
 */
package info.solvivik.mightysubs.common.core.data;

import info.solvivik.mightysubs.common.core.model.show.Language;

public interface UrlInfoHolder
{
  public String getFileName();
  public UrlInfo getUrlInfo() throws Exception;
  public String getFetcher();
  public Language getLanguage();
}
