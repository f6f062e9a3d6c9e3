/*
 * Handles POST imports at the "in" action and passes any other action to the inherited doPost. A
 * multipart body turns each "files" part into a (file name, bytes) payload entry and every other
 * part into a string field of the JSON. Any other body is decoded from Base64 into a single "file"
 * entry, with the format set to gpx. The JSON always starts with an empty "gpx" array, and the
 * JSON text, the payload and the multipart flag go to handleImportRequest.
 */
package org.welvavio.miniserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.welvavio.base.util.Base64;
import org.welvavio.base.util.Base64DecoderException;
import org.welvavio.base.util.Pair;
import org.welvavio.base.util.RuntimeProperties;
import org.welvavio.common.admin.AdminService;
import org.welvavio.common.admin.CollaborativeMapHandler;
import org.welvavio.common.admin.DownstreamCollaborativeMapHandler;
import org.welvavio.compatibility.ComponentMap;
import org.welvavio.compatibility.IJSONObject;

class ImportExportServlet extends JSPBaseServlet {
    /**
     * One shared config is attached to each multipart request so that the parts can be parsed.
     */
    private static final MultipartConfigElement MULTI_PART_CONFIG = new MultipartConfigElement("");

    private final CollaborativeMapHandler handler;
    private final AdminService admin;

    ImportExportServlet(ComponentMap map) {
        super(map);
        this.handler = new DownstreamCollaborativeMapHandler(map);
        admin = map.get(AdminService.class);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String[] uriparts = req.getRequestURI().split("/");
        // "/x/in/abc" splits into "", "x", "in", "abc", giving action "in" and map id "abc". With
        // "/x/in" the length is 3 and the map id is null.
        String action = uriparts[2];
        Pair<String, byte[]>[] payload = null;
        IJSONObject json;

        String mapId;
        switch (action) {
            case "in":
                String contentType = req.getContentType();
                boolean isMultiPart = false;
                json = RuntimeProperties.getJSONProvider().getJSONObject();
                json.put("gpx", RuntimeProperties.getJSONProvider().getJSONArray());
                if (contentType != null && contentType.startsWith("multipart/")) {
                    isMultiPart = true;
                    mapId = uriparts.length == 3 ? null : uriparts[3];
                    // Only this multipart branch sets up request properties; the raw-body branch
                    // goes straight to the handler.
                    admin.initRequestProperties(req, mapId);
                    List<Pair<String, byte[]>> files = new ArrayList<>();
                    // This must be set before getParts, because Jetty reads this attribute to
                    // parse the multipart body.
                    req.setAttribute("org.eclipse.jetty.multipartConfig", MULTI_PART_CONFIG);
                    for (Part part : req.getParts()) {
                        InputStream is = part.getInputStream();
                        if (part.getName().equals("files")) {
                            files.add(new Pair<>(part.getSubmittedFileName(), IOUtils.toByteArray(is)));
                        } else {
                            String data = IOUtils.toString(is);
                            json.put(part.getName(), data);
                        }
                        // Each part's stream is closed after it is read.
                        is.close();
                    }
                    payload = files.toArray(new Pair[0]);
                } else {
                    InputStreamReader sr = new InputStreamReader(req.getInputStream());
                    String gpx = IOUtils.toString(sr);
                    sr.close();
                    // This one-slot array holds the decoded body under the name "file".
                    payload = new Pair[]{null};
                    try {
                        payload[0] = new Pair<>("file", Base64.decode(gpx));
                    } catch (Base64DecoderException e) {
                        // body is not Base64; the payload entry stays empty
                    }
                    json.put("format", "gpx");
                }
                handler.handleImportRequest(resp, json.toString(), payload, isMultiPart);
                break;
            default:
                // JSPBaseServlet does not override doPost, so other actions get HttpServlet's
                // default "method not supported" error.
                super.doPost(req, resp);
                break;
        }
    }

}
