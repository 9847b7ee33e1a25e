package net.lanmeno.ldapsync;

import java.util.concurrent.Semaphore;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/** The tests' job class, named in the settings as a deployer's is: each run releases a permit. */
public class CountingJob implements Job
{
  static final Semaphore runs = new Semaphore(0);

  public void execute(JobExecutionContext context)
  {
    runs.release();
  }

  static void clearSettings()
  {
    for(String name : System.getProperties().stringPropertyNames())
    {
      if(name.startsWith("ids.") || name.startsWith("java.naming."))
      {
        System.clearProperty(name);
      }
    }
    runs.drainPermits();
  }
}
