/*
 * Rebuilds an AutoRESTDataSource from a JNDI Reference, reversing
 * AutoRESTDataSource.implAddProperties. The base loader fills the shared properties first. Then
 * each AutoREST key is looked up, and when present its string content is stored in the matching
 * field, with numeric and boolean values parsed from text. An absent key leaves the field at its
 * initializer default. A NullPointerException during loading is swallowed, so the fields assigned
 * before it keep their values and the remaining keys are not read.
 */
package dratalix.jdbcx.autorest;

import javax.naming.RefAddr;
import javax.naming.Reference;

import dratalix.autorestphoenix.jdbcx.CloudDataSourceReferenceLoader;
import dratalix.jdbcx.autorestbase.BaseDataSource;

/**
 * Implements JNDI class that will create DataSources for the AutoREST JDBC driver.
 *
 */
public class AutoRESTDataSourceFactory extends CloudDataSourceReferenceLoader
{
    /**
     * Loads the AutoREST reference data into a DataSource.
     *
     * @param ref	jndi reference in.
     * @param ds	datasource to initialize.
     */
    @Override
    protected void implLoadProperties(Reference ref, BaseDataSource ds)
    {
        super.implLoadProperties(ref, ds);

        // This cast sits outside the try, so a data source of another type fails with
        // ClassCastException rather than being skipped.
        AutoRESTDataSource	ards = (AutoRESTDataSource)ds;

        try {
            RefAddr ra;

            // Every lookup follows the same pattern: a null RefAddr means the key was not stored,
            // and the field is left as it is. Content is cast to String, matching how the keys are
            // written.
            ra = ref.get("accesstoken");
            if (ra != null) {
                ards.accessToken = (String)ra.getContent();
            }

            ra = ref.get("authheader");
            if (ra != null) {
                ards.authHeader = (String)ra.getContent();
            }

            ra = ref.get("authparam");
            if (ra != null) {
                ards.authParam = (String)ra.getContent();
            }

            ra = ref.get("clientid");
            if (ra != null) {
                ards.clientId = (String)ra.getContent();
            }

            ra = ref.get("clientsecret");
            if (ra != null) {
                ards.clientSecret = (String)ra.getContent();
            }

            ra = ref.get("encryptionmethod");
            if (ra != null) {
                ards.encryptionMethod = (String)ra.getContent();
            }

            ra = ref.get("authuri");
            if (ra != null) {
                ards.oauthAuthUri = (String)ra.getContent();
            }

            ra = ref.get("oauthcode");
            if (ra != null) {
                ards.oauthCode = (String)ra.getContent();
            }

            ra = ref.get("logoffuri");
            if (ra != null) {
                ards.oauthLogoffUri = (String)ra.getContent();
            }

            ra = ref.get("redirecturi");
            if (ra != null) {
                ards.oauthRedirUri = (String)ra.getContent();
            }

            ra = ref.get("scope");
            if (ra != null) {
                ards.oauthScope = (String)ra.getContent();
            }

            ra = ref.get("tokenuri");
            if (ra != null) {
                ards.oauthTokenUri = (String)ra.getContent();
            }

            // portNumber and serverName use mixed-case keys and are applied through inherited
            // setters rather than fields.
            ra = ref.get("portNumber");
            if (ra != null) {
                ards.setPortNumber(Integer.parseInt((String)ra.getContent()));
            }

            ra = ref.get("proxyhost");
            if (ra != null) {
                ards.proxyHost = (String)ra.getContent();
            }

            ra = ref.get("proxypassword");
            if (ra != null) {
                ards.proxyPassword = (String)ra.getContent();
            }

            ra = ref.get("proxyport");
            if (ra != null) {
                // Integer.parseInt turns "8080" into 8080. Non-numeric content, or null content,
                // throws NumberFormatException, which the NullPointerException handler below does
                // not catch, so it propagates to the caller.
                ards.proxyPort = Integer.parseInt((String)ra.getContent());
            }

            ra = ref.get("proxyuser");
            if (ra != null) {
                ards.proxyUser = (String)ra.getContent();
            }

            ra = ref.get("refreshschema");
            if (ra != null) {
                // Boolean.parseBoolean never throws. "true" in any letter case gives true, and
                // anything else, including null content, gives false.
                ards.refreshSchema = Boolean.parseBoolean((String)ra.getContent());
            }

            ra = ref.get("refreshtoken");
            if (ra != null) {
                ards.refreshToken = (String)ra.getContent();
            }

            ra = ref.get("securitytoken");
            if (ra != null) {
                ards.securityToken = (String)ra.getContent();
            }

            ra = ref.get("serverName");
            if (ra != null) {
                ards.setServerName((String)ra.getContent());
            }

            ra = ref.get("serverpath");
            if (ra != null) {
                ards.serverPath = (String)ra.getContent();
            }

            ra = ref.get("wsfetchsize");
            if (ra != null) {
                // Parsed like proxyport. A missing key keeps the default fetch size of 10000.
                ards.wsFetchSize = Integer.parseInt((String)ra.getContent());
            }

            ra = ref.get("wspoolsize");
            if (ra != null) {
                ards.wsPoolSize = Integer.parseInt((String)ra.getContent());
            }

            ra = ref.get("wsretrycount");
            if (ra != null) {
                ards.wsRetryCount = Integer.parseInt((String)ra.getContent());
            }

            ra = ref.get("wstimeout");
            if (ra != null) {
                ards.wsTimeout = Integer.parseInt((String)ra.getContent());
            }

        }
        catch (java.lang.NullPointerException npe) {
            // missing reference values are ignored
            ;
        }
    }

}
