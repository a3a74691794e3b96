/*
 * Creates profiles by type through reflection. The type picks a Profile subclass, that subclass's
 * four-argument constructor builds the instance, and optional key/value pairs are then applied
 * through the matching public setters. getInstance creates the single shared instance on its first
 * call.
 */
package info.solvivik.mightysubs.common.core.model.preference.profile;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

public class ProfileFactory
{
    private static ProfileFactory factory   = null;

    private ProfileFactory() {}

    public static ProfileFactory getInstance()
    {
        if (factory == null)
        {
            factory = new ProfileFactory();
        }

        return factory;
    }

    public Profile createProfile(int id, ProfileType type, String name, String path, MediaType mediaType, Object... additionalProperties)
    {
        Profile newProfile  = null;
        Class<? extends Profile> profileClass = null;

        try
        {
            // A null type throws here; the exception is caught below and the method returns null.
            switch (type)
            {
                case LOCAL:
                    profileClass = LocalProfile.class;
                    break;

                case LOCAL_EXTERNAL:
                    profileClass = LocalExternalProfile.class;
                    break;

                case SAMBA:
                    profileClass = SambaProfile.class;
                    break;

                case FTP:
                    profileClass = FTPProfile.class;
                    break;
            }

            // Every subclass must keep a public (int, String, String, MediaType) constructor for
            // this lookup to succeed.
            newProfile = profileClass.getConstructor(int.class, String.class, String.class, MediaType.class).newInstance(id, name, path, mediaType);

            // Properties come as key/value pairs, each applied through its matching setter
            String currentKey = null;
            for (int i = 0; i < additionalProperties.length; i++)
            {
                if (i % 2 == 0)
                {
                    currentKey = additionalProperties[i].toString();
                }
                else
                {
                    // Capitalizes the key's first character, e.g. downloadPath becomes
                    // setDownloadPath.
                    String setterName = "set" + currentKey.replaceFirst(".", String.valueOf(currentKey.charAt(0)).toUpperCase());
                    // The setter is looked up by the value's exact runtime class, with null
                    // treated as String and any Context subclass as Context. So a Boolean value
                    // finds setWifiOnly(Boolean), but a setter taking a primitive would not be
                    // found. A trailing key without a value is ignored.
                    Class c = (additionalProperties[i] == null) ? String.class : additionalProperties[i].getClass();
                    if (Context.class.isAssignableFrom(c))
                    {
                        c = Context.class;
                    }

                    Method setter = profileClass.getMethod(setterName, c);
                    setter.invoke(newProfile, additionalProperties[i]);
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including a missing setter, is logged, and null is returned instead of
            // a partly configured profile.
            Log.e("MightySubs", e.getMessage(), e);
            newProfile = null;
        }

        return newProfile;
    }
}
