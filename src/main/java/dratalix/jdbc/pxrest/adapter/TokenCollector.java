/*
 * Collects tokens as either one text value or a list; state -1 or 1 means text mode, -2 or 2 means
 * list mode, and 0 is terminal.
 */
package dratalix.jdbc.pxrest.adapter;

import java.util.LinkedList;

class TokenCollector
{
	String text;
	LinkedList<String> items;
	int state;
	
	TokenCollector(String token)
	{
		state = -1;
		text = token;
		items = null;
	}
	
	TokenCollector(LinkedList<String> tokens)
	{
		state = -2;
		text = null;
		items = tokens;
	}
	
	/**
	 * In text mode only the first append stores a token; a second one moves to state 0, where
	 * isEmpty returns true.
	 */
	final void append(String token)
	{
		switch (state)
		{
		case -1:
			this.text = token;
			state = 1;
			break;
		case -2:
			if (items == null)
			{
				items = new LinkedList<String>();
				items.add(token);
			}
			else
				items.add(token);
			state = 2;
			break;
		case 1:
			state = 0;
			break;
		case 2:
			items.add(token);
			break;
		default:
			state = 0;
		}
	}

	final boolean isEmpty()
	{
		switch (state)
		{
		case -1:
		case 1:
			return text == null;
		case -2:
		case 2:
			return items.size() == 0;
		default:
			return true;
		}
	}
}
