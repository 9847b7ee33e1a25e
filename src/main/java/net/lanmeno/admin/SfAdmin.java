package net.lanmeno.admin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.lanmeno.util.Options;

/**
 * The program's settings: ldapsync.properties on the classpath, where a
 * system property of the same name overrides the file.
 */
public class SfAdmin
{
  static final String settings = "/ldapsync.properties";

  public Options idsOptions() throws IOException
  {
    Properties properties = new Properties();

    try(InputStream in = SfAdmin.class.getResourceAsStream(settings))
    {
      properties.load(in);
    }
    properties.putAll(System.getProperties());

    return new Options("ids.", properties);
  }
}
