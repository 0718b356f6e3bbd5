/*
 * Orders name/value pairs by name alone, using case-sensitive String.compareTo, so pairs that
 * share a name compare equal whatever their values.
 */
package dratalix.autorestphoenix.api.auth;

import java.util.Comparator;

import org.apache.http.NameValuePair;

public class NameValuePairComparator implements Comparator<NameValuePair> {
    @Override
    public int compare(NameValuePair param1, NameValuePair param2) {
        return param1.getName().compareTo(param2.getName());
    }
}
