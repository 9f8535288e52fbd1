/*
 * Callback for the group list load; exception reporting comes from ExceptionListener.
 */
package whatsapp.id.groups.groups.group;

public interface LoadListener extends ExceptionListener {
    void onLoaded();
}
