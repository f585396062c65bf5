/*
 * Callback for matched left and right rows. Returning false stops the engine while it is streaming
 * single rows.
 */
package kd.fi.frm.mservice.datamatch;

import java.util.List;

import kd.bos.algo.Row;

public interface IGroupDataHandler {

    public boolean handle(List<Row> left, List<Row> right);

}
