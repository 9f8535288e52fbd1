package whatsapp.id.groups.groups.add;

import whatsapp.id.groups.groups.group.ExceptionListener;

/**
 * Server outcome of adding a group: added, or refused.
 */
public interface AddListener extends ExceptionListener {

  void onAdded();

  void notAllowed();

}
