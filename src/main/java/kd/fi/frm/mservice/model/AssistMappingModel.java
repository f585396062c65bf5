/*
 * Holds one assistant-dimension mapping: two ids, a dimension key, a list of (String, Integer)
 * pairs and a list of (String[], Long) rows. Both lists start empty, so a fresh instance never
 * returns null from their getters; the getters return the stored list itself, so callers can fill
 * it in place.
 */
package kd.fi.frm.mservice.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;

public class AssistMappingModel {

    private Long assistMappingId;
    private Long asstTypeId;
    private String asstDimKey;
    /**
     * Starts empty with room for 4 entries; the setter swaps in the caller's list rather than
     * copying into this one.
     */
    private List<Tuple<String, Integer>> bizAssistIndexMap = new ArrayList<>(4);
    /**
     * Each row pairs a String array with a Long; starts empty with room for 16.
     */
    private List<Tuple<String[], Long>> mappingData = new ArrayList<>(16);

    public Long getAssistMappingId() {
        return assistMappingId;
    }

    public void setAssistMappingId(Long assistMappingId) {
        this.assistMappingId = assistMappingId;
    }

    public Long getAsstTypeId() {
        return asstTypeId;
    }

    public void setAsstTypeId(Long asstTypeId) {
        this.asstTypeId = asstTypeId;
    }

    public String getAsstDimKey() {
        return asstDimKey;
    }

    public void setAsstDimKey(String asstDimKey) {
        this.asstDimKey = asstDimKey;
    }

    public List<Tuple<String, Integer>> getBizAssistIndexMap() {
        return bizAssistIndexMap;
    }

    public void setBizAssistIndexMap(List<Tuple<String, Integer>> bizAssistIndexMap) {
        this.bizAssistIndexMap = bizAssistIndexMap;
    }

    public List<Tuple<String[], Long>> getMappingData() {
        return mappingData;
    }

    public void setMappingData(List<Tuple<String[], Long>> mappingData) {
        this.mappingData = mappingData;
    }

    @Override
    public String toString() {
        // Leaves out asstTypeId and mappingData, so large mapping lists never end up in the log
        // text.
        return "AssistMappingModel{" +
                "assistMappingId=" + assistMappingId +
                ", asstDimKey='" + asstDimKey + '\'' +
                ", bizAssistIndexMap=" + bizAssistIndexMap +
                '}';
    }
}
