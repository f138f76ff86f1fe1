/*
 * Checks the servlets at /bin/vidsync/video and /bin/vidsync/video-search against
 * stubs/content.json, which Host loads under /content/dam before finding each servlet by its path.
 * Every call goes through get, which sends a GET scoped to /content/dam/vidsync and parses the
 * response as a JSON object. The tests fix the answer shape, 1-based offset paging, matching that
 * ignores keyword case and the omission of an unknown duration.
 */
package io.bitbucket.enautics.core.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.bitbucket.enautics.stubs.Host;
import io.wcm.testing.mock.aem.junit5.AemContext;
import io.wcm.testing.mock.aem.junit5.AemContextExtension;

import java.util.List;

import javax.servlet.Servlet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(AemContextExtension.class)
class VideoServletsTest {
    /**
     * JUnit 5 makes a new test instance for each test, so each test starts with a fresh context
     * and the clip added in one test never reaches another.
     */
    private final AemContext context = new AemContext();
    private Servlet videos;
    private Servlet search;

    @BeforeEach
    void setUp() throws Exception {
        // Must run first, because it registers the servlets that the two lookups below search for,
        // and Host.servlet returns null for an unregistered path.
        Host.setUp(context, "stubs/content.json");
        videos = Host.servlet(context, "/bin/vidsync/video");
        search = Host.servlet(context, "/bin/vidsync/video-search");
    }

    private JsonObject get(Servlet servlet, String parameters) throws Exception {
        return JsonParser.parseString(Host.get(context, servlet, "path=/content/dam/vidsync&" + parameters).getOutputAsString()).getAsJsonObject();
    }

    @Test
    void listsThePublishedVideosOfTheFolder() throws Exception {
        // The night.mov thumbnail is expected as an empty string rather than left out, unlike an
        // unknown duration.
        assertEquals(JsonParser.parseString("{totalMatches: 2, page: 0, limit: 10, videos: ["
                + "{path: '/content/dam/vidsync/ocean.mp4', title: 'ocean.mp4', mimeType: 'video/mp4',"
                + " jcruuid: '6f1c2a3e-0001-4c1a-9a0e-000000000001',"
                + " thumbnail: '/content/dam/vidsync/ocean.mp4/jcr:content/renditions/cq5dam.thumbnail.319.319.png', duration: 60.0},"
                + "{path: '/content/dam/vidsync/city/night.mov', title: 'night.mov', mimeType: 'video/quicktime',"
                + " jcruuid: '6f1c2a3e-0002-4c1a-9a0e-000000000002', thumbnail: '', duration: 90.0}]}"), get(videos, "offset=1&limit=10"));
    }

    @Test
    void searchFindsOnlyThePublishedVideosThatMatchTheKeyword() throws Exception {
        JsonObject answer = get(search, "offset=1&limit=10&keyword=OCEAN");
        assertEquals(1, answer.get("totalMatches").getAsInt());
        assertEquals("/content/dam/vidsync/ocean.mp4", answer.getAsJsonArray("videos").get(0).getAsJsonObject().get("path").getAsString());
    }

    @Test
    void bothPageByOneBasedOffsetAndLimit() throws Exception {
        // The unpaged list is the reference, so both servlets must order alike; offset 2 with
        // limit 1 gives page 1 and the second entry.
        JsonArray all = get(videos, "offset=1&limit=10").getAsJsonArray("videos");
        for (Servlet servlet : List.of(videos, search)) {
            for (int offset = 1; offset <= 2; offset++) {
                JsonObject page = get(servlet, "offset=" + offset + "&limit=1");
                assertEquals(2, page.get("totalMatches").getAsInt());
                assertEquals(offset - 1, page.get("page").getAsInt());
                // Compared as serialized text, so the field order within each video must match
                // too.
                assertEquals("[" + all.get(offset - 1) + "]", page.get("videos").toString());
            }
        }
    }

    @Test
    void bothListAVideoWithoutDurationMetadata() throws Exception {
        String clip = "/content/dam/vidsync/clip.mp4";
        context.create().resource(clip, "jcr:primaryType", "dam:Asset", "jcr:uuid", "6f1c2a3e-0005-4c1a-9a0e-000000000005");
        context.create().resource(clip + "/jcr:content", "cq:lastReplicationAction", "Activate");
        context.create().resource(clip + "/jcr:content/metadata", "dc:format", "video/mp4");
        for (Servlet servlet : List.of(videos, search)) {
            JsonArray found = get(servlet, "offset=1&limit=10&keyword=clip").getAsJsonArray("videos");
            JsonObject video = found.get(found.size() - 1).getAsJsonObject();
            assertEquals(clip, video.get("path").getAsString());
            // JsonObject.get gives null only for a missing member (a JSON null would come back as
            // JsonNull), so duration must be left out entirely.
            assertEquals(null, video.get("duration"));
        }
    }
}
