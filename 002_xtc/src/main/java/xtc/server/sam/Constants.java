/*
 * Public class declaring no fields or methods.
 */
package xtc.server.sam;

public class Constants {
}
