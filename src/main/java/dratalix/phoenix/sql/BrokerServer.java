/*
 * Declares an empty subclass that inherits all behavior from the autorestphoenix server.
 */
package dratalix.phoenix.sql;

public class BrokerServer extends dratalix.autorestphoenix.sql.server.Server {
}
