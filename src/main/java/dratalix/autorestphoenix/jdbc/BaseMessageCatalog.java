package dratalix.autorestphoenix.jdbc;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Numbered message texts from resource bundles. An entry is "number=text" or "number=SSSSS text"
 * (the SQL state is dropped here); each "$$" in a text takes the next parameter.
 */
public class BaseMessageCatalog
{
	private final Map<Integer, String> messages = new HashMap<>();

	/**
	 * Adds the numbered entries of the bundle, replacing those with the same number.
	 */
	public void registerMessages(ResourceBundle bundle)
	{
		for (String key : bundle.keySet())
		{
			if (!key.matches("[0-9]+"))
				continue;
			String text = bundle.getString(key);
			messages.put(Integer.valueOf(key), text.matches("[A-Z0-9]{5} .*") ? text.substring(6).trim() : text.trim());
		}
	}

	/**
	 * @throws MissingResourceException when no text has that number
	 */
	public String getMessage(int messageCode, String[] parameters) throws MissingResourceException
	{
		String text = messages.get(messageCode);
		if (text == null)
			throw new MissingResourceException("No message " + messageCode, getClass().getName(), Integer.toString(messageCode));
		for (int i = 0, at = text.indexOf("$$"); parameters != null && i < parameters.length && at >= 0; i++, at = text.indexOf("$$", at))
		{
			String value = parameters[i] == null ? "" : parameters[i];
			text = text.substring(0, at) + value + text.substring(at + 2);
			at += value.length();
		}
		return text;
	}
}
