/*
 * Empty class in the detail store package, with no fields or methods.
 */
package kd.fi.frm.mservice.detailstore;

public class DBRowCollector {
}
