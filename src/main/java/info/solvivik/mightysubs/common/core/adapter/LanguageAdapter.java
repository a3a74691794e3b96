/*
 * Base for array adapters that show language labels, turning two-letter uppercase codes into flag
 * images. addLanguageFlags finds each code and looks up a drawable named "flag_" plus the
 * lowercase code by reflection. It then covers the code's text with an image span.
 */
package info.solvivik.mightysubs.common.core.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.ArrayAdapter;

import info.solvivik.mightysubs.common.R;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LanguageAdapter<T> extends ArrayAdapter<T>
{

    public LanguageAdapter(Context context, int resource, int textViewResourceId, List<T> objects)
    {
        super(context, resource, textViewResourceId, objects);
    }

    public LanguageAdapter(Context context, int textViewResourceId, List<T> objects)
    {
        super(context, textViewResourceId, objects);
    }

    @SuppressLint("DefaultLocale")
    protected SpannableString addLanguageFlags(Context context, String input)
    {
        SpannableString content = new SpannableString(input);
        int closingBracket = input.indexOf("]");

        // Matches an optional "[", two capitals, then ",", "|" or "]". For "[EN,FR] Show" it
        // matches "[EN," and "FR]", so each span hides the brackets and comma too.
        Pattern p = Pattern.compile("\\[?([A-Z]{2})[,|\\]]");
        Matcher m = p.matcher(input);
        while (m.find())
        {
            int key = getDrawableKey("flag_" + m.group(1).toLowerCase(Locale.ENGLISH));
            if (key != -1)
            {
                // Only flag the codes placed before the first closing bracket
                if (closingBracket == -1 || m.start() <= closingBracket)
                {
                    ImageSpan flag = new ImageSpan(context, key);
                    content.setSpan(flag, m.start(), m.end(), 0);
                }
            }
        };

        return content;
    }

    /**
     * Reads the resource id from the generated R.drawable field of that name; any failure, such as
     * no such field, yields -1.
     */
    private int getDrawableKey(String keyStr)
    {
        int key;
        try
        {
            key = R.drawable.class.getField(keyStr).getInt(null);
        }
        catch (Exception e)
        {
            key = -1;
        }
        return key;
    }

}
