/*
 * Concrete application class. It takes all startup, locale and storage behaviour from
 * ApplicationBase.
 */
package com.obnolio.luek.appw;

public class Application extends ApplicationBase {

}
