package info.solvivik.mightysubs.common.core.helper;

import java.util.Arrays;
import java.util.List;

public class EnumHelper {
  /**
   * Get the enum associated to this key (or null if the key is invalid)
   */
  public static <T extends EnumSetting> T fromInt(Class<T> enumClass, int anInt) {
    // Also returns null when the class is not an enum. With duplicate keys the first declared
    // constant wins.
    if (enumClass.isEnum()) {
      for (T type : enumClass.getEnumConstants()) {
        if (anInt == type.getKey())
          return type;
      }
    }
    return null;
  }

  /**
   * Get all keys from possible values of the enum
   * 
   * @param excluded values to be excluded from the output
   */
  public static <T extends EnumSetting> String[] getKeys(Class<T> enumClass, T... excluded) {
    return getAsArray(enumClass, true, excluded);
  }

  /**
   * Get all labels from possible values of the enum
   *
   * @param excluded values to be excluded from the output
   */
  public static <T extends EnumSetting> String[] getLabels(Class<T> enumClass, T... excluded) {
    return getAsArray(enumClass, false, excluded);
  }
  
  /**
   * Get all keys or labels from possible values of the enum
   *
   * @param keys if set to true, the output will be keys, else it will be labels
   * @param excluded values to be excluded from the output
   */
  private static <T extends EnumSetting> String[] getAsArray(Class<T> enumClass, boolean keys, T... excluded) {
    // Excluded values must be distinct constants of this enum, since the array is sized by
    // subtracting their count.
    List<T> excludedList = Arrays.asList(excluded);
    if (enumClass.isEnum()) {
      // With five constants and two excluded, this gives an array of three. Duplicate exclusions
      // make it too small and overflow the index.
      String[] result = new String[enumClass.getEnumConstants().length - excludedList.size()];
      int index = 0;
      for (T t : enumClass.getEnumConstants()) {
        if (!excludedList.contains(t))
          result[index++] = keys ? String.valueOf(t.getKey()) : t.getLabel(); 
      }
      return result;
    }
    // A non-enum class yields null, not an empty array.
    return null;
  }
}
