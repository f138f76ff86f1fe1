/*
 * Serves a JSON page of published video assets below a repository folder. doGet reads offset,
 * limit and path from the request and builds a QueryBuilder predicate map from them. It runs that
 * query with the caller's JCR session. Each hit becomes an AssetModel holding the path, name, MIME
 * type, ID, a PNG thumbnail path and, when the metadata allows, a duration in seconds. The list is
 * wrapped with the total match count and the paging values, then written out through Gson.
 */
package io.bitbucket.enautics.core.servlets;

import com.day.cq.dam.api.Asset;
import com.day.cq.dam.api.Rendition;
import com.day.cq.search.PredicateGroup;
import com.day.cq.search.Query;
import com.day.cq.search.QueryBuilder;
import com.day.cq.search.result.Hit;
import com.day.cq.search.result.SearchResult;
import com.google.gson.Gson;

import io.bitbucket.enautics.core.models.AssetModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.Servlet;
import javax.servlet.ServletException;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingSafeMethodsServlet;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Registered at the fixed path /bin/vidsync/video for GET requests with the json extension.
 */
@Component(service = Servlet.class, property = {
        "sling.servlet.methods=GET",
        "sling.servlet.paths=/bin/vidsync/video",
        "sling.servlet.extensions=json"
})
public class GetVideosServlet extends SlingSafeMethodsServlet {
    // Injected by OSGi Declarative Services and used to build the search query.
    @Reference
    private QueryBuilder builder;

    @Override
    protected void doGet(SlingHttpServletRequest req, SlingHttpServletResponse resp) throws ServletException, IOException {
        ArrayList<AssetModel> assetArrayList = new ArrayList<>();

        ResourceResolver resourceResolver = req.getResourceResolver();
        // A missing or non-numeric offset or limit makes parseInt throw NumberFormatException
        // before any query runs.
        int offset = Integer.parseInt(req.getParameter("offset"));
        // The incoming offset is treated as one-based and shifted to the zero-based p.offset, so
        // offset=1 becomes p.offset=0.
        offset -= 1;
        int limit = Integer.parseInt(req.getParameter("limit"));
        String folderPath = req.getParameter("path");

        Map<String, String> queryParams = new HashMap<>();
        // Together with the next lines, this keeps only dam:Asset nodes below folderPath whose
        // dc:format starts with video/, such as video/mp4.
        queryParams.put("path", folderPath);
        queryParams.put("type", "dam:Asset");
        queryParams.put("p.offset", String.valueOf(offset));
        queryParams.put("p.limit", String.valueOf(limit));
        queryParams.put("property", "jcr:content/metadata/dc:format");
        queryParams.put("property.operation", "like");
        queryParams.put("property.value", "video/%");

        // A separate group admits only assets whose last replication action equals Activate, with
        // the group's terms combined by AND.
        queryParams.put("group.1_property", "jcr:content/cq:lastReplicationAction");
        queryParams.put("group.1_property.value", "Activate");
        queryParams.put("group.1_property.operation", "equals");
        queryParams.put("group.p.and", "true");

        // The query runs with the requester's session, so the hits are limited to what that
        // session can read.
        Session session = resourceResolver.adaptTo(Session.class);
        Query query = builder.createQuery(PredicateGroup.create(queryParams), session);
        SearchResult searchResult = query.getResult();
        // The long total count is narrowed to int for the response.
        int totalMatches = (int) searchResult.getTotalMatches();

        for (Hit hit: searchResult.getHits()) {
            try {
                AssetModel assetModel = new AssetModel();

                Resource assetResource = hit.getResource();
                Asset asset = assetResource.adaptTo(Asset.class);

                assetModel.setPath(asset.getPath());
                assetModel.setTitle(asset.getName());
                assetModel.setMimeType(asset.getMimeType());
                assetModel.setJcruuid(asset.getID().toString());

                Map<String, Object> assetMetadata = asset.getMetadata();
                List<Rendition> renditionList = asset.getRenditions();
                Rendition targetRendition = null;
                // Takes the first rendition, in getRenditions order, whose path ends in .png.
                for (Rendition rendition : renditionList) {
                    String renditionPath = rendition.getPath();
                    if (renditionPath.endsWith(".png")) {
                        targetRendition = rendition;
                        break;
                    }
                }

                if (targetRendition != null) {
                    assetModel.setThumbnail(targetRendition.getPath());
                } else {
                    // With no PNG rendition, the thumbnail is an empty string rather than null.
                    assetModel.setThumbnail("");
                }

                // Duration is xmpDM:value times the xmpDM:scale fraction, so value 2500 with scale
                // 1/25 gives 2500 * 0.04 = 100.0 seconds; if either is absent, the duration stays
                // unset.
                Object xmpDmValue = assetMetadata.get("xmpDM:value");
                Object xmpDmScale = assetMetadata.get("xmpDM:scale");
                if (xmpDmValue != null && xmpDmScale != null) {
                    String[] scaleParts = xmpDmScale.toString().split("/");
                    int numerator = Integer.parseInt(scaleParts[0]);
                    int denominator = Integer.parseInt(scaleParts[1]);
                    // The double cast avoids integer division, which would turn 1/25 into 0.
                    double durationInSeconds = Double.valueOf(xmpDmValue.toString()) * ((double) numerator / denominator);
                    assetModel.setDuration(durationInSeconds);
                }

                assetArrayList.add(assetModel);
            } catch (RepositoryException e) {
                // A repository error on any single hit aborts the whole response as an unchecked
                // exception.
                throw new RuntimeException(e);
            }
        }

        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("totalMatches", totalMatches);
        // page holds the decremented offset, so a request with offset=1 reports page 0.
        responseMap.put("page", offset);
        responseMap.put("limit", limit);
        responseMap.put("videos", assetArrayList);

        // Gson turns the map, including the AssetModel list, into one JSON object written to the
        // response.
        String json = new Gson().toJson(responseMap);
        resp.getWriter().write(json);
    }
}
