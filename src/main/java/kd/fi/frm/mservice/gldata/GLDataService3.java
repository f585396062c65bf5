/*
 * Declares an empty class with no fields, methods or behavior.
 */
package kd.fi.frm.mservice.gldata;

public class GLDataService3 {}
