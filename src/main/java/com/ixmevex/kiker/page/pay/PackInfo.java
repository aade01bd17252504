/*
 * Declares a class with no fields and no methods beyond the default constructor.
 */
package com.ixmevex.kiker.page.pay;

public class PackInfo {
}
