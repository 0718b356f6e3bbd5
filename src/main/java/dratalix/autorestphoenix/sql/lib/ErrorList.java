package dratalix.autorestphoenix.sql.lib;

import java.util.ArrayList;

import dratalix.autorestphoenix.api.PhoenixException;

/**
 * Warnings waiting to be handed to the application, oldest first. Two warnings are the same
 * when they have the same class and message.
 */
public class ErrorList extends ArrayList<PhoenixException>
{
  private static final long serialVersionUID = 1L;

  public void removeOldest()
  {
    if (!isEmpty())
      remove(0);
  }

  @Override
  public int indexOf(Object o)
  {
    if (!(o instanceof PhoenixException))
      return -1;
    PhoenixException e = (PhoenixException) o;
    for (int i = 0; i < size(); i++)
    {
      PhoenixException x = get(i);
      if (x.getClass() == e.getClass() && String.valueOf(x.getMessage()).equals(String.valueOf(e.getMessage())))
        return i;
    }
    return -1;
  }
}
