/*
 * Deploys the web app from src/main/webapp in an embedded Jetty server and drives its /ldapsync
 * endpoint over HTTP, one query-string command per request. The test checks the status page, a
 * manual run, stopping and restarting the scheduler, and the response to an unknown command.
 */
package net.lanmeno.ldapsync;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;

class LdapSyncServletTest
{
  final HttpClient client = HttpClient.newHttpClient();

  HttpResponse<String> get(String uri) throws Exception
  {
    return client.send(HttpRequest.newBuilder(URI.create(uri)).build(), HttpResponse.BodyHandlers.ofString());
  }

  @Test
  void theDeployedWebAppControlsItsScheduler() throws Exception
  {
    System.setProperty("ids.user.job.class", CountingJob.class.getName());
    // This cron only fires in a far-future year, so the only run during the test comes from
    // runonce.
    System.setProperty("ids.user.job.cron", "0 0 0 1 1 ? 2099");

    // Port 0 lets the system choose a free port, which is read back from the first connector
    // below.
    Server server = new Server(new InetSocketAddress("localhost", 0));
    server.setHandler(new WebAppContext("src/main/webapp", "/"));
    server.start();
    try
    {
      String sync = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/ldapsync?";

      // The status page is expected to show the scheduler's state inside an <i> element.
      assertTrue(get(sync + "status").body().contains("<i>STARTED<"));
      assertEquals(202, get(sync + "runonce").statusCode());
      assertTrue(CountingJob.runs.tryAcquire(5, TimeUnit.SECONDS));

      assertEquals(202, get(sync + "stop").statusCode());
      assertTrue(get(sync + "status").body().contains("<i>STOPPED<"));
      // While the scheduler is stopped, a manual run is expected to fail with 500.
      assertEquals(500, get(sync + "runonce").statusCode());
      assertEquals(202, get(sync + "start").statusCode());
      assertTrue(get(sync + "status").body().contains("<i>STARTED<"));

      // An unknown command is expected to answer 404.
      assertEquals(404, get(sync + "sync").statusCode());
    }
    finally
    {
      server.stop();
      // Settings are cleared here because this class has no @AfterEach to do it.
      CountingJob.clearSettings();
    }
  }
}
