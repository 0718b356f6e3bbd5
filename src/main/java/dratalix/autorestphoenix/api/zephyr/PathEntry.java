package dratalix.autorestphoenix.api.zephyr;

import java.util.ArrayList;
import java.util.Collection;

import dratalix.autorestphoenix.api.core.AuthType;

/**
 * A path specification split into its parts, as QueryParam.parse reads it:
 * "[METHOD ]template[ rows]", e.g. "GET /v1/items/{id} data". The fields stay open, so a loader
 * can rename placeholders in pathText or mark the identity path before the QueryParam is built.
 */
public class PathEntry {
    /** Names inside the {...} placeholders of pathText, in template order. */
    public Collection<String> paramNames = new ArrayList<>();
    /** The URL template. */
    public String pathText;
    /** "true" when the path addresses one row by its key, as written in a saved schema. */
    public String identityPath = "";
    /** The HTTP method named in front of the template, or null when none was named. */
    AuthType method;
    /** The response element that holds the rows, or null for the whole response. */
    String rowPath;
}
