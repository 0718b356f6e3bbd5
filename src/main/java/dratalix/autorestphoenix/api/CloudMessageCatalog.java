package dratalix.autorestphoenix.api;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import dratalix.autorestphoenix.jdbc.BaseMessageCatalog;

public abstract class CloudMessageCatalog extends BaseMessageCatalog {

	// Build Information
	private static String revision = "$Revision: #3 $";

	/** Message code base */
	public final static int MESSAGE_CODE_BASE = 8001;

	/** Local messages */
	private static BaseMessageCatalog fallbackCatalog;

	static {
		// The bundle is loaded once when the class is initialised. If it is missing, getBundle
		// throws MissingResourceException and the class cannot be used.
		ResourceBundle bundle = ResourceBundle.getBundle("dratalix.autorestphoenix.jdbc.CloudLocal");
		fallbackCatalog = new BaseMessageCatalog();
		fallbackCatalog.registerMessages(bundle);
	}

	/**
	 * Returns the localized message for the specified message code.
	 * 
	 * @param messageCode The message code
	 * @param parameters Parameters to substitute into the message
	 * @return the localized message for the specified message code.
	 */
	@Override
	public String getMessage(int messageCode, String[] parameters) throws MissingResourceException {
		String message = null;
		try {
			message = super.getMessage(messageCode, parameters);
		}
		catch(MissingResourceException ex) {
			// The fallback is consulted only when the primary lookup has no such message. If the
			// fallback also lacks it, its exception propagates.
			message = fallbackCatalog.getMessage(messageCode, parameters);
		}
		return message;
	}
}
