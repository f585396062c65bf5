/*
 * Hands the rows of two row sets to an IGroupDataHandler, either one row at a time or as groups
 * that share an integer group index in the compare field. The fluent setters only fill fields, and
 * start reads them all. When one side is null, the other side's rows go out singly. Otherwise rows
 * whose compare field is null go out singly first. The rest are sorted on that field and merged
 * one index at a time, from 1 up to the maximum index.
 */
package kd.fi.frm.mservice.datamatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.fi.frm.mservice.algo.DistinctConcatAggFunction;

public class CollectionCompGroupEngine {

    /**
     * Either side may be null; start then treats that side as having no rows.
     */
    private DataSet leftIt;
    private DataSet rightIt;

    /**
     * Holds the integer group index of each row; rows where it is null are never grouped.
     */
    private String compareField;
    /**
     * Upper bound of the index loop; it is unboxed in start, so it must be set whenever both sides
     * are given.
     */
    private Integer groupIndex;
    private IGroupDataHandler handler;
    /**
     * Instances are created only through getRowService, then configured by chaining the setters
     * before start.
     */
    private CollectionCompGroupEngine() {
    }

    public static CollectionCompGroupEngine getRowService() {
        return new CollectionCompGroupEngine();
    }

    public CollectionCompGroupEngine data(DataSet leftMainData, DataSet rightMainData) {
        this.leftIt = leftMainData;
        this.rightIt = rightMainData;
        return this;
    }

    public CollectionCompGroupEngine compareField(String fieldKey) {
        this.compareField = fieldKey;
        return this;
    }

    public CollectionCompGroupEngine maxGroupIndex(Integer groupIndex) {
        this.groupIndex = groupIndex;
        return this;
    }

    public CollectionCompGroupEngine groupDataHandler(IGroupDataHandler handler) {
        this.handler = handler;
        return this;
    }

    /**
     * Needs the handler in every path; compareField and maxGroupIndex are read only when both data
     * sets are present.
     */
    public void start() {
        if (this.leftIt == null && this.rightIt == null) { // 全空
            return;
        }

        if (this.leftIt == null) {// 左侧空
            for (Row rightRow : rightIt) {
                boolean next = this.handler.handle(Collections.emptyList(), Collections.singletonList(rightRow));
                if (!next) {
                    return;
                }
            }
            return;
        }
        if (this.rightIt == null) {
            for (Row leftRow : leftIt) {
                boolean next = this.handler.handle(Collections.singletonList(leftRow), Collections.emptyList());
                if (!next) {
                    return;
                }
            }
            return;
        }
        // The given data sets and the ones split and ordered from them are closed when this ends,
        // also when the handler stops it early.
        List<DataSet> dataSets = new ArrayList<>(8);
        dataSets.add(leftIt);
        dataSets.add(rightIt);
        try {
            // 拆分出对比字段为空的行
            DataSet[] leftSplitDataSet = leftIt.splitByFilter(new String[]{this.compareField + " is null"},
                    true);
            Collections.addAll(dataSets, leftSplitDataSet);
            // 对比字段为空的行单独输出
            DataSet onlyLeftDs = leftSplitDataSet[0];
            // A false from the handler ends start at once, so the right side's null rows and the
            // grouped phase are skipped too.
            for (Row leftRow : onlyLeftDs) {
                boolean next = this.handler.handle(Collections.singletonList(leftRow), Collections.emptyList());
                if (!next) {
                    return;
                }
            }
            DataSet[] rightSplitDataSet = rightIt.splitByFilter(new String[]{this.compareField + " is null"},
                    true);
            Collections.addAll(dataSets, rightSplitDataSet);
            // 对比字段为空的行单独输出
            DataSet onlyRightDs = rightSplitDataSet[0];
            for (Row rightRow : onlyRightDs) {
                boolean next = this.handler.handle(Collections.emptyList(), Collections.singletonList(rightRow));
                if (!next) {
                    return;
                }
            }
            // 对比字段有值的结果集，按分组序号排序后逐组输出
            DataSet leftRelateDs = leftSplitDataSet[1].orderBy(new String[]{this.compareField + " asc"});
            // Right rows are merged per id, rptvchid, rptvchno and group index: the account values
            // are joined by the distinct-concat aggregate, and debit and credit are summed. Left
            // rows stay one per source row.
            DataSet rightRelateDs = rightSplitDataSet[1]
                    .groupBy(new String[]{"id", "rptvchid", "rptvchno", this.compareField})
                    .agg(new DistinctConcatAggFunction("distinctGroupConcat", DataType.StringType), "account", "account")
                    .sum("debit").sum("credit").finish()
                    .orderBy(new String[]{this.compareField + " asc"});
            dataSets.add(leftRelateDs);
            dataSets.add(rightRelateDs);
            // Each cursor is read forward once, so the merge depends on both sets being in
            // ascending index order.
            Iterator<Row> leftCursor = leftRelateDs.iterator();
            Iterator<Row> rightCursor = rightRelateDs.iterator();
            List<Row> leftBuff = new ArrayList<>(10);
            List<Row> rightBuff = new ArrayList<>();
            // A row read past its group is parked here. An index of 0 means nothing is parked,
            // because the loop starts at 1.
            Row tmpLeft = null;
            int tmpLeftIdx = 0;
            Row tmpRight = null;
            int tmpRightIdx = 0;
            // Example, left indices 1,1,3: i=1 adds both 1s, then reads the 3 and parks it. At i=2
            // the while is skipped because 3>2, so the handler gets an empty left list. At i=3 the
            // parked row is added. Rows with an index above maxGroupIndex are never handed over.
            for (int i = 1; i <= this.groupIndex; i++) {
                // The cursor already consumed the first row of a later group. It is parked and added
                // only at the iteration whose index equals it; until then the cursor is not read on.
                if (tmpLeftIdx == i){
                    leftBuff.add(tmpLeft);
                }
                while (tmpLeftIdx <= i && leftCursor.hasNext()) {
                    Row next = leftCursor.next();
                    // The field must hold an integer in every non-null row, because the value is
                    // unboxed to int here.
                    int groupIdx = next.getInteger(this.compareField);
                    if (groupIdx != i) {
                        tmpLeft = next;
                        tmpLeftIdx = groupIdx;
                        break;
                    }
                    leftBuff.add(next);
                }
                if (tmpRightIdx == i){
                    rightBuff.add(tmpRight);
                }
                while (tmpRightIdx <= i && rightCursor.hasNext()) {
                    Row next = rightCursor.next();
                    int groupIdx = next.getInteger(this.compareField);
                    if (groupIdx != i) {
                        tmpRight = next;
                        tmpRightIdx = groupIdx;
                        break;
                    }
                    rightBuff.add(next);
                }
                // Every index gets one call, even when both lists are empty. The same list objects
                // are cleared right after the call, so a handler that keeps rows must copy them.
                this.handler.handle(leftBuff,rightBuff);
                leftBuff.clear();
                rightBuff.clear();
            }
        } finally {
            for (DataSet dataSet : dataSets) {
                dataSet.close();
            }
        }
    }

}
