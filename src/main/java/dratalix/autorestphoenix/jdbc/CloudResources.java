package dratalix.autorestphoenix.jdbc;

/**
 * Anchor of the cloud layer's resources: cloud.properties (its build id) lies beside this class.
 */
public class CloudResources
{
}
