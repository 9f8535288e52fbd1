/*
 * Declares a class in the search package with no members or behaviour.
 */
package whatsapp.id.groups.groups.search;

public class SearchAdapter {
}
