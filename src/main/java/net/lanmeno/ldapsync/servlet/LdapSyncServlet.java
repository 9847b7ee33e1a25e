/*
 * Runs the sync scheduler inside a servlet. init starts it through LdapSyncLauncher and keeps it
 * in a servlet context attribute, destroy shuts it down, and GET requests act on it according to
 * the raw query string. Every static helper reads or replaces that one attribute, so start, stop,
 * runonce and status all work on whichever scheduler was stored last. The attribute holds null
 * when the feature is disabled; status reports this as NOT STARTED and runonce does nothing.
 */
package net.lanmeno.ldapsync.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.lanmeno.ldapsync.jobs.LdapSyncLauncher;

import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.matchers.GroupMatcher;

public class LdapSyncServlet extends HttpServlet
{
  static final Logger logger = Logger.getLogger(LdapSyncServlet.class.getName());
  /**
   * Context attribute key for the current scheduler, or null.
   */
  static final String ldap_sync_scheduler_object = "ldap.sync.scheduler.object";

  private static final long serialVersionUID = 1L;

  /**
   * @see Servlet#init()
   */
  public void init()
  {
    // launchScheduler writes failures to the context log instead of throwing, so a failed start
    // does not prevent the servlet from loading.
    launchScheduler(getServletContext());
  }

  /**
   * @see Servlet#destroy()
   */
  public void destroy()
  {
    try
    {
      log("ldap.sync shutdown begin");
      stopScheduler(getServletContext());
      log("ldap.sync shutdown finish");
    }
    catch (Exception e)
    {
      log("ldap.sync shutdown failed:", e);
    }
  }

  public static void launchScheduler(ServletContext c)
  {
    try
    {
      startScheduler(c);
    }
    catch (Exception e)
    {
      c.log("ldap.sync launch failed:", e);
    }
  }

  static void sleep(int secs) {
    try
    {
      Thread.sleep(secs * 1000);
    }
    catch (InterruptedException e)
    {
    }
  }

  public static void startScheduler(ServletContext context) throws Exception {
    Object scheduler = LdapSyncLauncher.start(false);

    context.setAttribute(ldap_sync_scheduler_object, scheduler);
  }

  public static void stopScheduler(ServletContext context) throws Exception {
    Object scheduler = context.getAttribute(ldap_sync_scheduler_object);

    // Shutdown leaves the scheduler in the attribute, so a later status request reports STOPPED.
    LdapSyncLauncher.stop(scheduler);
  }

  /**
   * Callers must make sure the attribute is not null; handleQuery checks this before calling.
   */
  public static void fire(ServletContext context) throws Exception
  {
    Scheduler scheduler = (Scheduler) context.getAttribute(ldap_sync_scheduler_object);

    // Triggers each job in the launcher's group once, immediately, independent of its cron
    // schedule.
    Set<JobKey> jobKeys = scheduler.getJobKeys(GroupMatcher.jobGroupEquals(LdapSyncLauncher.JOB_GROUP));

    for (JobKey jobkey: jobKeys)
    {
      logger.fine("Found job identified by key: " + jobkey);

      scheduler.triggerJob(jobkey);
    }
  }

  public static void getStatus(ServletContext context, HttpServletResponse response) throws Exception {
    Scheduler scheduler = (Scheduler) context.getAttribute(ldap_sync_scheduler_object);

    String scheduleStatus = "NONE";

    Map<String, String> jobStatuses = new HashMap<String, String>();
    // These three names are always listed, as NONE unless a running job has that name; any other
    // running job name is added as an extra row.
    jobStatuses.put("user", "NONE");
    jobStatuses.put("user.data", "NONE");
    jobStatuses.put("group", "NONE");

    if (scheduler != null)
    {
      // The order matters because Quartz isStarted stays true once start has been called, even in
      // standby or after shutdown, so the narrower states are tested first.
      if(scheduler.isShutdown())
      {
        scheduleStatus = "STOPPED";
      }
      else if(scheduler.isInStandbyMode())
      {
        scheduleStatus = "STANDBY";
      }
      else if(scheduler.isStarted())
      {
        scheduleStatus = "STARTED";
      }

      List<JobExecutionContext> jobs = scheduler.getCurrentlyExecutingJobs();

      for (JobExecutionContext job : jobs)
      {
        // The cast holds for jobs built by LdapSyncLauncher, which creates JobDetailImpl
        // instances; the name is the job name, for example "user".
        String name = ((JobDetailImpl)job.getJobDetail()).getName();
        logger.fine("Job Key: " + name);
        jobStatuses.put(name, "EXECUTING");
      }
    }
    else
    {
      scheduleStatus = "NOT STARTED";
    }

    htmlOpen(response);
    PrintWriter out = response.getWriter();
    // Makes the browser reload the status page every 5 seconds.
    out.println("<head><meta http-equiv='refresh' content='5'></head>");
    out.println("<tr style='color: #1787ba'><td><b>LDAP Sync Status </b> :</td>  <td><i>"+scheduleStatus+"<i></td><tr>");

    // HashMap order is unspecified, so the job rows can appear in any order.
    Iterator<Map.Entry<String, String>> jobs = jobStatuses.entrySet().iterator();
    while(jobs.hasNext())
    {
      Map.Entry<String, String> job = jobs.next();
      out.println("<tr style='color: #1787ba'><td><b>Job "+job.getKey()+" Status </b> :</td><td> <i>"+job.getValue()+"</i><td></tr>");
    }

    htmlClose(response);
  }

  /**
   * Copies every servlet init parameter into a Properties object keyed by parameter name.
   */
  Properties getInitProperties()
  {
    Properties initProperties = new Properties();

    Enumeration<String> names = this.getInitParameterNames();

    while (names.hasMoreElements())
    {
      String key = names.nextElement();
      String value = this.getInitParameter(key);
      initProperties.setProperty(key, value);
    }

    return initProperties;
  }

  /**
   * htmlOpen and htmlClose wrap the rows that getStatus writes, and all three write through the
   * same response writer.
   */
  protected static void htmlOpen(HttpServletResponse response) throws IOException {
    response.setContentType("text/html");
    PrintWriter out = response.getWriter();

    out.println("<html>");
    out.println("<head>");
    out.println("</head>");
    out.println("<body>");
    out.println("<div class='status' id='sync-status'>");
    out.println("<table class='status' id='sync-status-table'>");
  }

  protected static void htmlClose(HttpServletResponse response) throws IOException {
    PrintWriter out = response.getWriter();

    out.println("</table>");
    out.println("</div>");
    out.println("</body>");
    out.println("</html>");
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  {
    // The whole query string is the command, so "?status" matches, but "?op=status" or an empty
    // query falls through to the 404 branch.
    String op = req.getQueryString();
    handleQuery(resp, op);
  }

  private void handleQuery(HttpServletResponse resp, String op) throws ServletException, IOException {
    if("runonce".equals(op))
    {
      ServletContext context = getServletContext();
      Scheduler scheduler = (Scheduler) context.getAttribute(ldap_sync_scheduler_object);
      // With no scheduler stored, runonce writes nothing and the response keeps its default
      // status.
      if(scheduler != null)
      {
        try
        {
          fire(context);
          // sendError is used here to return 202 Accepted together with a message.
          resp.sendError(HttpServletResponse.SC_ACCEPTED, "RUNONCE accepted");
        }
        catch(Exception e)
        {
          try
          {
            // If firing fails, a scheduler from newScheduler replaces the stored one before the
            // error is rethrown; that scheduler has no jobs, because scheduleJobs is not called on
            // it.
            scheduler = LdapSyncLauncher.newScheduler();
            context.setAttribute(ldap_sync_scheduler_object, scheduler);
          }
          catch(Exception ee)
          {
            // If the replacement also fails, the firing error is attached as suppressed so the
            // container receives both causes.
            ee.addSuppressed(e);
            throw new ServletException("ldap.sync runonce", ee);
          }
          throw new ServletException("ldap.sync runonce", e);
        }
      }
    }
    else if("start".equals(op))
    {
      try
      {
        // Reads the options again and stores the result of LdapSyncLauncher.start, which is null
        // if the feature is disabled.
        startScheduler(this.getServletContext());
        resp.sendError(HttpServletResponse.SC_ACCEPTED, "START accepted");
      }
      catch(Exception e)
      {
        throw new ServletException("ldap.sync start", e);
      }
    }
    else if("stop".equals(op))
    {
      try
      {
        stopScheduler(this.getServletContext());
        resp.sendError(HttpServletResponse.SC_ACCEPTED, "STOP accepted");
      }
      catch(Exception e)
      {
        throw new ServletException("ldap.sync start", e);
      }
    }
    else if("status".equals(op))
    {
      try
      {
        getStatus(this.getServletContext(), resp);
      }
      catch(Exception e)
      {
        throw new ServletException("ldap.sync status", e);
      }
    }
    else {
      // Any other command, including a missing query string, gets 404.
      resp.sendError(HttpServletResponse.SC_NOT_FOUND, "Not Implemented");
    }
  }

}
