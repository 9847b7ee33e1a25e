/*
 * Tests the launcher's start and stop against real Quartz schedulers. Jobs are configured through
 * ids.* system properties, and runs are observed through the permits that CountingJob releases.
 * The third test installs a JNDI factory so that start(true) finds its scheduler by lookup. Since
 * system properties are JVM-wide, each test's settings are cleared afterwards.
 */
package net.lanmeno.ldapsync;

import static net.lanmeno.ldapsync.jobs.LdapSyncLauncher.JOB_GROUP;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import net.lanmeno.ldapsync.jobs.LdapSyncLauncher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

class LdapSyncLauncherTest
{
  /**
   * The tests expect the job configured by the ids.user.job.* settings under this key.
   */
  static final JobKey user = new JobKey("user", JOB_GROUP);

  /**
   * Removes the ids.* and java.naming.* properties and drains leftover permits, so one test's jobs
   * and JNDI factory never reach the next.
   */
  @AfterEach
  void clearSettings()
  {
    CountingJob.clearSettings();
  }

  @Test
  void mainStartsTheSchedulerWithTheNamedJobUntilStopped() throws Exception
  {
    System.setProperty("ids.user.job.class", CountingJob.class.getName());
    // A Quartz cron with a seconds field that fires every second, so a run arrives well inside the
    // five-second wait below.
    System.setProperty("ids.user.job.cron", "* * * * * ?");

    Scheduler scheduler = (Scheduler) LdapSyncLauncher.start(false);
    try
    {
      assertTrue(scheduler.isStarted());
      CronTrigger trigger = (CronTrigger) scheduler.getTriggersOfJob(user).get(0);
      assertEquals("* * * * * ?", trigger.getCronExpression());
      // At least one permit proves that the scheduled job actually executed, not merely that it
      // was registered.
      assertTrue(CountingJob.runs.tryAcquire(5, TimeUnit.SECONDS));
    }
    finally
    {
      LdapSyncLauncher.stop(scheduler);
    }
    assertTrue(scheduler.isShutdown());
  }

  @Test
  void skipsWhatIsDisabledOrIncomplete() throws Exception
  {
    // With ids.enabled false, start is expected to return null even though a complete job is
    // configured.
    System.setProperty("ids.enabled", "false");
    System.setProperty("ids.user.job.class", CountingJob.class.getName());
    System.setProperty("ids.user.job.cron", "0 0 0 * * ?");
    assertNull(LdapSyncLauncher.start(false));

    System.setProperty("ids.enabled", "true");
    // Three defective jobs: one with no cron, one whose class cannot be found, and one with an
    // invalid cron expression.
    System.setProperty("ids.nocron.job.class", CountingJob.class.getName());
    System.setProperty("ids.missing.job.class", "net.lanmeno.ldapsync.NoSuchJob");
    System.setProperty("ids.missing.job.cron", "0 0 0 * * ?");
    System.setProperty("ids.badcron.job.class", CountingJob.class.getName());
    System.setProperty("ids.badcron.job.cron", "every day");

    Scheduler scheduler = (Scheduler) LdapSyncLauncher.start(false);
    try
    {
      // Only "user" is expected, so each defective job is skipped instead of stopping the others
      // from being scheduled.
      assertEquals(Set.of(user), scheduler.getJobKeys(GroupMatcher.jobGroupEquals(JOB_GROUP)));
    }
    finally
    {
      LdapSyncLauncher.stop(scheduler);
    }
  }

  /** Binds a scheduler in JNDI as "Quartz", as a container does. */
  public static class QuartzContextFactory implements InitialContextFactory
  {
    /**
     * Static because JNDI creates the factory from its class name, leaving a static field as the
     * only way to hand it the scheduler.
     */
    static Scheduler bound;

    public Context getInitialContext(Hashtable<?, ?> environment)
    {
      // The proxy answers lookup("Quartz") with the bound scheduler, and every other Context call
      // returns null.
      return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Context.class},
          (proxy, method, args) -> method.getName().equals("lookup") && "Quartz".equals(args[0]) ? bound : null);
    }
  }

  @Test
  void startWithLookupSchedulesOnTheContainersScheduler() throws Exception
  {
    QuartzContextFactory.bound = new StdSchedulerFactory().getScheduler();
    // This is the standard java.naming.factory.initial property, which clearSettings removes
    // afterwards.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, QuartzContextFactory.class.getName());
    System.setProperty("ids.user.job.class", CountingJob.class.getName());
    System.setProperty("ids.user.job.cron", "0 0 0 * * ?");
    try
    {
      // The same instance proves that the launcher used the looked-up scheduler rather than
      // creating its own.
      assertSame(QuartzContextFactory.bound, LdapSyncLauncher.start(true));
      assertTrue(QuartzContextFactory.bound.checkExists(user));
    }
    finally
    {
      QuartzContextFactory.bound.shutdown();
    }
  }
}
