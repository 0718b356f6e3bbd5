/*
 * Supplies a proxy user name and password for Basic proxy authorization.
 */
package dratalix.autorestutil;

public interface ProxyCredentials
{
   public char[] getUser();
   
   public char[] getPassword();
}
