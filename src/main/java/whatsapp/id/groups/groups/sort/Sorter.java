/*
 * Declares a class in the sort package with no members or behaviour.
 */
package whatsapp.id.groups.groups.sort;

public class Sorter {

}
