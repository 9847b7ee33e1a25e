/*
 * Wraps one shared Properties object and reads only the entries whose full name starts with the
 * prefix. Callers list full names, turn them into short keys with suffix, and read values by short
 * key, which has the prefix put back in front.
 */
package net.lanmeno.util;

import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The settings under one namespace prefix, such as "ids.": keys are read
 * without the prefix, property names are full.
 */
public class Options
{
  private final String prefix;
  private final Properties properties;

  public Options(String prefix, Properties properties)
  {
    this.prefix = prefix;
    this.properties = properties;
  }

  public String prefix()
  {
    return prefix;
  }

  /**
   * Only String-valued entries are seen, because stringPropertyNames skips others; the TreeSet
   * returns the names sorted.
   */
  public Set<String> namespacedPropertyNames()
  {
    Set<String> names = new TreeSet<String>();

    for(String name : properties.stringPropertyNames())
    {
      if(name.startsWith(prefix))
      {
        names.add(name);
      }
    }

    return names;
  }

  /**
   * Assumes name begins with the prefix: with prefix "ids.", "ids.user.job.cron" gives
   * "user.job.cron", while a name shorter than the prefix throws StringIndexOutOfBoundsException.
   */
  public String suffix(String name)
  {
    return name.substring(prefix.length());
  }

  public String stringOf(String key)
  {
    return properties.getProperty(prefix + key);
  }

  public boolean booleanOf(String key, String defaultValue)
  {
    // The default applies only when the key is absent; any value other than "true", ignoring case,
    // gives false.
    return Boolean.parseBoolean(properties.getProperty(prefix + key, defaultValue));
  }
}
