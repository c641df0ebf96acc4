/*
 * Declares an empty helper class with no fields or methods.
 */
package luek.yins.updater.helper;

public class InfoHelper {

}
