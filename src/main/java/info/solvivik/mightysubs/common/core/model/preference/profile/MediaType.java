/*
 * Lists the two kinds of media a profile can hold. Through EnumSetting, each exposes an integer
 * key and a display label, for example MOVIE is 1 and "Movie".
 */
package info.solvivik.mightysubs.common.core.model.preference.profile;

import info.solvivik.mightysubs.common.core.helper.EnumSetting;

public enum MediaType implements EnumSetting
{
    /**
     * The key is what the settings store, so keep it when adding constants.
     */
    TVSHOW(0, "TV show"),
    MOVIE(1, "Movie");

    private int key;
    private String label;

    private MediaType(int key, String label)
    {
        this.key    = key;
        this.label  = label;
    }

    @Override
    public int getKey()
    {
        return this.key;
    }

    @Override
    public String getLabel()
    {
        return this.label;
    }
}
