/*
 * Serves a loopback HTTP API that maps each POST path to a service method and answers with that
 * method's result as JSON. start loads translations, configuration and license before it binds the
 * socket. handle splits each request into service, method, client id and body, and dispatch calls
 * the matching method by reflection. Any exception becomes a 400 plain-text answer.
 */
package com.ellerel.sendtopacs.api;

import com.ellerel.sendtopacs.api.client.ClientServices;
import com.ellerel.sendtopacs.api.dicom.EchoService;
import com.ellerel.sendtopacs.api.license.InfoService;
import com.ellerel.sendtopacs.api.settings.Config;
import com.ellerel.sendtopacs.api.settings.StationSettings;
import com.ellerel.utils.Common;
import com.ellerel.utils.ObjectUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the station service in the working directory, which is the application directory, and
 * serves the API on 127.0.0.1 at the port given on the command line:
 * {@code POST /{client|settings|license|echo}/{method}?clientId=ID} with the JSON argument as the
 * body. The answer is the returned object as JSON, or status 400 with the error message.
 */
public final class Main {
    private static final Logger LOG = LoggerFactory.getLogger(Main.class);

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        // args[0] must be the port; a missing or non-numeric value throws here, before anything is
        // loaded.
        HttpServer server = start(Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // The server stops first, with no wait, so no request reaches services while they are
            // being closed.
            server.stop(0);
            ClientServices.close();
            InfoService.closeLicense();
        }));
    }

    /**
     * Loads the translations, the configuration and the license, then starts the server.
     */
    public static HttpServer start(int port) throws IOException {
        // If any of these loads fails, start throws before the socket is bound.
        Config.loadLanguage();
        Config.getConfig();
        InfoService.loadLicense();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Main::handle);
        // Requests run on separate pooled threads, so a slow call does not block others and
        // services may run concurrently.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        LOG.info("Listening on:{}", server.getAddress());
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = HttpURLConnection.HTTP_OK;
        String answer;
        try {
            // "/license/m" splits into "", "license", "m", so index 1 is the service and index 2
            // the method. Missing segments become empty strings, and any later segments are
            // ignored.
            String[] path = exchange.getRequestURI().getPath().split("/");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = ObjectUtils.stringJson(dispatch(path.length > 1 ? path[1] : "", path.length > 2 ? path[2] : "",
                    getClientId(exchange.getRequestURI().getRawQuery()), body));
        } catch (Exception e) {
            // Method.invoke wraps whatever the called method throws; unwrapping it reports that
            // method's own message.
            Throwable error = e instanceof InvocationTargetException ? e.getCause() : e;
            LOG.error("Failed request:{}", exchange.getRequestURI(), error);
            status = HttpURLConnection.HTTP_BAD_REQUEST;
            // A null message falls back to toString, so the answer still names the error.
            answer = error.getMessage() != null ? error.getMessage() : error.toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (status == HttpURLConnection.HTTP_OK ? "application/json" : "text/plain") + "; charset=UTF-8");
        // -1 means the response has no body; 0 would mean a chunked body.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String getClientId(String query) {
        if (query != null) {
            for (String item : query.split("&")) {
                if (item.startsWith("clientId=")) {
                    // 9 is the length of "clientId=", and the first such item wins. The raw query
                    // is split before decoding, so an encoded & stays inside the value. An empty
                    // value yields "", not null.
                    return URLDecoder.decode(item.substring(9), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /**
     * Calls the method of that name whose String parameters take the arguments: the client id
     * (when given) then the body (when not empty) for client and license, the body only for the
     * client's settings.
     */
    static Object dispatch(String service, String method, String clientId, String body) throws Exception {
        List<String> args = new ArrayList<>();
        Object target = null;
        Class<?> type;
        switch (service) {
            case "client":
                type = ClientServices.class;
                break;
            case "license":
                type = InfoService.class;
                break;
            case "settings":
                type = StationSettings.class;
                // The client's settings object is the receiver, so the client id selects it and is
                // not passed as an argument.
                target = ClientServices.getClientSettings(Common.getString(clientId));
                break;
            case "echo":
                // Echo skips reflection and passes the body and the station aet from the client's
                // settings.
                return EchoService.makeEcho(body, ClientServices.getClientSettings(Common.getString(clientId))
                        .getSettings().getStation().getAet());
            default:
                throw new IllegalArgumentException("Unknown service:" + service);
        }
        if (target == null && clientId != null) {
            args.add(clientId);
        }
        // An empty body adds no argument. With clientId=a and body "", a client call looks for a
        // method that takes one String.
        if (!body.isEmpty()) {
            args.add(body);
        }
        // Overloads are told apart only by parameter count, and every parameter must be a String.
        for (Method item : type.getMethods()) {
            if (item.getName().equals(method) && item.getParameterCount() == args.size()
                    && Arrays.stream(item.getParameterTypes()).allMatch(String.class::equals)) {
                // With a null receiver, as for client and license, only a static method can be
                // called.
                return item.invoke(target, args.toArray());
            }
        }
        throw new NoSuchMethodException("Unknown method:" + service + "/" + method + " with " + args.size() + " arguments");
    }
}
