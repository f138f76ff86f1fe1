/* A plain stand-in for the AEM instance: it runs both servlets on AEM Mocks and serves them over HTTP on localhost. */
package io.bitbucket.enautics.stubs;

import com.day.cq.search.QueryBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.bitbucket.enautics.core.servlets.GetVideosServlet;
import io.bitbucket.enautics.core.servlets.SearchVideoServlet;
import io.wcm.testing.mock.aem.junit5.AemContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.Servlet;

import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletRequest;
import org.apache.sling.testing.mock.sling.servlet.MockSlingHttpServletResponse;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public final class Host {
    /** Serves the content file given (stubs/content.json by default) on the port given by -Dport (4502 by default). */
    public static void main(String[] args) throws Exception {
        AemContext context = new AemContext() {
            {
                setUpContext();
            }
        };
        setUp(context, args.length > 0 ? args[0] : "stubs/content.json");
        // the mocks adapt resources to assets only on the thread that set them up: the exchanges are run on this one
        BlockingQueue<Runnable> exchanges = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("port", 4502)), 0);
        server.createContext("/", exchange -> answer(context, exchange));
        server.setExecutor(exchanges::add);
        server.start();
        System.out.println("Serving on http://localhost:" + server.getAddress().getPort());
        while (true) {
            exchanges.take().run();
        }
    }

    /** Loads the content file at /content/dam, registers the Query Builder stand-in and activates both servlets. */
    public static void setUp(AemContext context, String contentFile) throws IOException {
        try (InputStream content = new FileInputStream(contentFile)) {
            context.load().json(content, "/content/dam");
        }
        context.registerService(QueryBuilder.class, QueryBuilderStub.create(context.resourceResolver()));
        context.registerInjectActivateService(new GetVideosServlet());
        context.registerInjectActivateService(new SearchVideoServlet());
    }

    /** The registered servlet whose sling.servlet.paths is the path, or null. */
    public static Servlet servlet(AemContext context, String path) throws Exception {
        BundleContext bundle = context.bundleContext();
        for (ServiceReference<Servlet> reference : bundle.getServiceReferences(Servlet.class, null)) {
            if (path.equals(reference.getProperty("sling.servlet.paths"))) {
                return bundle.getService(reference);
            }
        }
        return null;
    }

    /** Calls the servlet with the parameters of the query string, as Sling does with a GET request. */
    public static MockSlingHttpServletResponse get(AemContext context, Servlet servlet, String query) throws Exception {
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(context.resourceResolver(), context.bundleContext());
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        request.setQueryString(query);
        servlet.service(request, response);
        return response;
    }

    private static void answer(AemContext context, HttpExchange exchange) throws IOException {
        int status = 404;
        byte[] body = new byte[0];
        try {
            Servlet servlet = servlet(context, exchange.getRequestURI().getPath().replaceFirst("\\.json$", ""));
            if (servlet != null) {
                MockSlingHttpServletResponse response = get(context, servlet, Objects.toString(exchange.getRequestURI().getRawQuery(), ""));
                status = response.getStatus();
                body = response.getOutput();
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e.getMessage()).getBytes();
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
