/*
 * Lists the storage kinds a profile can use, each with a numeric key, a display label and two
 * search flags. Keys do not follow declaration order: LOCAL_EXTERNAL is declared second but has
 * key 3, so ordinal() and getKey() differ.
 */
package info.solvivik.mightysubs.common.core.model.preference.profile;

import info.solvivik.mightysubs.common.core.helper.EnumSetting;

public enum ProfileType implements EnumSetting
{
    LOCAL(0, "Internal storage", true, false),
    LOCAL_EXTERNAL(3, "Removable storage", true, false),
    SAMBA(1, "Remote (Samba/Windows share)", true, false),
    FTP(2, "Remote (FTP server)", false, true);

    private int key;
    private String label;
    /**
     * True for every kind except FTP, while limitedSimultaneousSearch is true only for FTP.
     */
    private boolean hashSearchSupported;
    private boolean limitedSimultaneousSearch;

    private ProfileType(int key, String label, boolean hashSearchSupported, boolean limitedSimultaneousSearch)
    {
        this.key                        = key;
        this.label                      = label;
        this.hashSearchSupported        = hashSearchSupported;
        this.limitedSimultaneousSearch  = limitedSimultaneousSearch;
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

    public boolean isHashSearchSupported()
    {
        return this.hashSearchSupported;
    }

    public boolean isLimitedSimultaneousSearch()
    {
        return this.limitedSimultaneousSearch;
    }
}
