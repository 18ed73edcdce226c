/*
 * Every request is marked handled and given a session first. A POST goes to Sqramble.mosaic:
 * multipart uploads go through multiPart with the temp-directory config, and other bodies go
 * through handler. Whatever JSON comes back, or an error object built from a thrown exception, is
 * written as the response. Any other method serves the regular file under www that the target
 * names, typed by its extension.
 */
package com.velsalia.sqramble.server;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * The web side: a POST is a command for the coordinator, a JSON body or a multipart upload; a GET
 * is the file under www/ that its path names.
 */
public class Handler extends AbstractHandler {

    /**
     * Uploaded parts are stored under the system temp directory. No size limits are given, so the
     * element's defaults apply.
     */
    MultipartConfigElement config = new MultipartConfigElement(System.getProperty("java.io.tmpdir"));

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
        baseRequest.setHandled(true);
        request.getSession(true); // every client is a session, and so a device
        if (request.getMethod().equals("POST")) {
            String json;
            try {
                String type = request.getContentType();
                if (type != null && type.startsWith("multipart/form-data")) {
                    json = Sqramble.mosaic.multiPart(target, baseRequest, request, config);
                } else {
                    json = Sqramble.mosaic.handler(request, request.getInputStream());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure still answers in JSON with error set to true and the exception's text
                // as message, so the client reads errors with the same keys it uses for replies.
                Map<String,Object> error = new HashMap<>();
                error.put("error", true);
                error.put("message", e.toString());
                json = new Gson().toJson(error);
            }
            response.setContentType("application/json");
            response.getWriter().write(json);
            return;
        }
        Path file = Paths.get("www", target);
        if (!Files.isRegularFile(file)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // When the extension is unknown, no content type is set.
        String mime = MimeTypes.getDefaultMimeByExtension(file.toString());
        if (mime != null) {
            response.setContentType(mime);
        }
        Files.copy(file, response.getOutputStream());
    }
}
