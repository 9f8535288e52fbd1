/*
 * Callback that receives an Exception from work the caller started.
 */
package whatsapp.id.groups.groups.group;

public interface ExceptionListener {
    void onException(Exception e);
}
