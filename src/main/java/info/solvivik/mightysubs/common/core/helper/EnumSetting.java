package info.solvivik.mightysubs.common.core.helper;

/**
 * Allow to make an enum as a list of settings
 *
 */
public interface EnumSetting {
  /**
   * @return A unique number to identify the setting.
   */
  int getKey();
  
  /**
   * @return The label of this setting
   */
  String getLabel();
}
