/*
 * Holds a SubsFetcher together with a boolean enabled flag. The constructor sets both, and either
 * can be replaced later through its setter; nothing here checks the fetcher for null.
 */
package info.solvivik.mightysubs.common.core.model.preference.fetcher;

import info.solvivik.mightysubs.common.core.data.SubsFetcher;

public class SubsFetcherWrapper
{
    private SubsFetcher fetcher;
    private boolean     isEnabled;

    public SubsFetcherWrapper(SubsFetcher fetcher, boolean isEnabled)
    {
        this.fetcher            = fetcher;
        this.isEnabled          = isEnabled;
    }

    public SubsFetcher getFetcher()
    {
        return fetcher;
    }

    public void setFetcher(SubsFetcher fetcher)
    {
        this.fetcher = fetcher;
    }

    public boolean isEnabled()
    {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled)
    {
        this.isEnabled = isEnabled;
    }
}
