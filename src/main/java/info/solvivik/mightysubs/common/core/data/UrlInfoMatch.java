/*
 * Holds one search result for display and later download. toString gives the file name, so a list
 * of matches shows each subtitle's name directly. The name, fetcher and language are fixed at
 * construction, and only the second constructor fills urlInfo.
 */
package info.solvivik.mightysubs.common.core.data;

import info.solvivik.mightysubs.common.core.model.show.Language;

/**
 * A search result of a fetcher: the subtitle's name, the fetcher's name and the language. Built
 * either around a known UrlInfo, or from a name alone with getUrlInfo overridden to find the
 * UrlInfo only when the subtitle is picked.
 */
public class UrlInfoMatch implements UrlInfoHolder
{
    private String fileName;
    private UrlInfo urlInfo;
    private String fetcher;
    private Language language;

    public UrlInfoMatch(String fileName, String fetcher, Language language)
    {
        this.fileName = fileName;
        this.fetcher = fetcher;
        this.language = language;
    }

    public UrlInfoMatch(UrlInfo urlInfo, String fetcher, Language language)
    {
        // The name is read from the UrlInfo, so urlInfo must not be null here. The delegation sets
        // the other three fields before urlInfo is stored.
        this(urlInfo.getFileName(), fetcher, language);
        this.urlInfo = urlInfo;
    }

    @Override
    public String getFileName()
    {
        return fileName;
    }

    /**
     * Null when built from a name alone and not overridden.
     */
    @Override
    public UrlInfo getUrlInfo() throws Exception
    {
        return urlInfo;
    }

    @Override
    public String getFetcher()
    {
        return fetcher;
    }

    @Override
    public Language getLanguage()
    {
        return language;
    }

    @Override
    public String toString()
    {
        return fileName;
    }
}
