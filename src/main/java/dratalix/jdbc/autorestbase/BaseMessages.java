package dratalix.jdbc.autorestbase;

import java.util.ResourceBundle;

import dratalix.autorestphoenix.jdbc.BaseMessageCatalog;

/**
 * The messages of the JDBC base layer, from the bundle dratalix.jdbc.autorestbase.BaseLocal.
 */
public class BaseMessages extends BaseMessageCatalog
{
	public BaseMessages()
	{
		registerMessages(ResourceBundle.getBundle("dratalix.jdbc.autorestbase.BaseLocal"));
	}

	/**
	 * @param withNumber puts the message number in brackets before the text
	 */
	public String getMessage(int messageCode, String[] parameters, boolean withNumber)
	{
		String text = getMessage(messageCode, parameters);
		return withNumber ? "[" + messageCode + "] " + text : text;
	}
}
