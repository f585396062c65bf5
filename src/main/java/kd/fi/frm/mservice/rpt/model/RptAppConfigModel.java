/*
 * Declares an empty model class with no fields, constructors or methods.
 */
package kd.fi.frm.mservice.rpt.model;

public class RptAppConfigModel {
}
