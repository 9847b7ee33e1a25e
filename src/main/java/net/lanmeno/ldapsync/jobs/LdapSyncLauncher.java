/*
 * Reads the sync options and, when they are enabled, creates or looks up a Quartz scheduler and
 * registers one cron-triggered job per configured job name. Job names come from option keys ending
 * in ".job.class". For each name, scheduleJob pairs the class read from "<name>.job.class" with
 * the cron expression read from "<name>.job.cron". A job missing either value is logged and
 * skipped. The returned scheduler is the handle that stop later shuts down.
 */
package net.lanmeno.ldapsync.jobs;

import java.text.ParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;

import net.lanmeno.admin.SfAdmin;
import net.lanmeno.util.Options;

import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.StdScheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.triggers.CronTriggerImpl;

public final class LdapSyncLauncher
{
  private LdapSyncLauncher() {}

  static final Logger logger = Logger.getLogger(LdapSyncLauncher.class.getName());
  /**
   * Group shared by every job and trigger created here; the servlet looks jobs up by this group to
   * fire them on demand.
   */
  public static String JOB_GROUP = "LDAPSYNC";
  static final String job_class = ".job.class";
  static final String job_cron = ".job.cron";

  public static void main(String[] args) throws Exception
  {
    start(false);
  }

  /**
   * Returns the running scheduler, or null when the feature is disabled; lookup picks a JNDI-bound
   * scheduler over a newly created one.
   */
  public static Object start(boolean lookup) throws Exception
  {

    Options options = new SfAdmin().idsOptions();

    if(options.booleanOf("enabled", "false"))
    {
      Scheduler scheduler = lookup ? lookupScheduler() : newScheduler();

      scheduleJobs(scheduler, options);

      return scheduler;
    }
    else
    {
      logger.warning(LdapSyncLauncher.class.getName()+" feature disabled.");
    }

    return null;
  }

  /**
   * Takes Object so the null returned by a disabled start can be passed in, since instanceof is
   * false for null.
   */
  public static void stop(Object object) throws Exception
  {
    if(object instanceof Scheduler)
    {
      Scheduler scheduler = (Scheduler) object;
      scheduler.shutdown();
    }
  }

  public static Scheduler newScheduler() throws Exception
  {
    SchedulerFactory factory = new StdSchedulerFactory();
    Scheduler scheduler = factory.getScheduler();
    // Started before any job is added, so triggers become active as soon as scheduleJob registers
    // them.
    scheduler.start();
    logger.info("ldap.sync.scheduler started: "+scheduler);
    return scheduler;
  }

  public static Scheduler lookupScheduler() throws Exception {
    InitialContext ctx = new InitialContext();
    return (StdScheduler) ctx.lookup("Quartz");
  }

  static void scheduleJobs(Scheduler scheduler, Options options) throws Exception {

    for(String s : options.namespacedPropertyNames())
    {
      if(s.endsWith(job_class))
      {
        String key = options.suffix(s);
        // Example: if suffix yields "user.job.class", the job name is "user", and its cron
        // expression is read from "user.job.cron".
        String job = key.substring(0, key.length() - job_class.length());

        try
        {
          scheduleJob(scheduler, options, job);
        }
        catch(Exception e)
        {
          // Each job is scheduled on its own, so a bad cron expression or a duplicate job name
          // skips only that job.
          logger.warning("could not schedule job '"+job+"' "+e.toString());
          logger.log(Level.FINE, "start()", e);
        }
      }
    }

  }

  static void scheduleJob(Scheduler scheduler, Options options, String jobName) throws ParseException, SchedulerException {

      String jobSchedule = jobSchedule(options, jobName);

      if(jobSchedule != null)
      {
        Class<? extends Job> jobClass = jobClass(options, jobName);

        if(jobClass != null)
        {
          String triggerName = options.prefix() + jobName + ".cron.trigger";
          JobDetailImpl jobDetail = new JobDetailImpl(jobName, JOB_GROUP, jobClass);
          CronTriggerImpl cronTrigger = new CronTriggerImpl(triggerName, JOB_GROUP, jobSchedule);

          scheduler.scheduleJob(jobDetail, cronTrigger);
          logger.info("scheduled job [ " + jobDetail + " ] with [ " + cronTrigger + " ]");
        }
      }
  }

  @SuppressWarnings("unchecked")
  static Class<? extends Job> jobClass(Options options, String jobName)
  {
     String key = jobName+job_class;
     String name = options.stringOf(key);
     Class<? extends Job> c = null;

     // If the option is missing, Class.forName receives null and throws; that is caught here like
     // an unknown class, so c stays null and the job is skipped.
     try
     {
       c = (Class<? extends Job>) Class.forName(name);
     }
     catch(Exception e)
     {
       logger.warning("no class found for "+key+"; "+name);
       logger.log(Level.FINE, "jobClass()", e);
     }

     return c;
  }

  static String jobSchedule(Options options, String jobName)
  {
    String key = jobName+job_cron;
    String cron = options.stringOf(key);

    if(cron != null)
    {
      return cron;
    }
    else
    {
      logger.warning("no cron string found for "+key);
    }

    return null;
  }
}
